/*
 * Runs a NanoHTTPD server on port 12926 that serves this device's music library to clients. serve
 * routes requests by URI. /hello passes the caller's address and device name to the registered
 * handler. The list routes return pages of artists, albums, tracks or playlists from
 * MusicDatabaseHelper. The image, playlist and track routes return one file or list, picked by the
 * numeric ID at the end of the path. All routes except /track/ read a JSON object whose token must
 * equal mToken, and other routes answer 404 when the token does not match or a step fails.
 */
package com.Talranor.TalranorAndroid.Services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BelroVia.HelloUdp.HelloUdpUtilities;
import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer extends NanoHTTPD {
    private String mToken;
    private Context mContext;
    private OnHelloReceivedHandler mHelloHandler;

    public MediaServer(String token, Context context) {
        super(12926);
        mToken = token;
        // Database lookups use the application context, which lives as long as the process.
        mContext = context.getApplicationContext();
    }

    /**
     * With no handler set, /hello requests are still answered but nothing is reported.
     */
    public void setOnHelloReceivedHandler(OnHelloReceivedHandler handler) {
        mHelloHandler = handler;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        Map<String, String> files = new HashMap<String, String>();
        // Bodies are parsed only for PUT and POST. A parse failure is answered at once with an
        // error status and never reaches the routes.
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                session.parseBody(files);
            } catch (IOException ioe) {
                return new Response(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return new Response(re.getStatus(), NanoHTTPD.MIME_PLAINTEXT, re.getMessage());
            }
        }

        // Every route except /track/ parses this string as a JSON object carrying the token. A
        // request without such an object fails inside its route and falls through to the 404, or
        // to the empty 200 for /hello.
        String postBody = session.getQueryParameterString();

        if (session.getUri().equals("/hello")) {
            try {
                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");
                String deviceName = jsonQuery.getString("deviceName");
                // remote-addr is the header NanoHTTPD adds with the client socket's address.
                // getString throws when token or deviceName is missing, so a malformed hello skips
                // the handler.
                String ipAddress = session.getHeaders().get("remote-addr");
                if (token != null && token.equals(mToken) && ipAddress != null && deviceName != null && mHelloHandler != null) {
                    mHelloHandler.onHelloReceived(ipAddress, deviceName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The empty 200 is sent whether or not the token matched.
            return new Response(Response.Status.OK, "text/plain", "");
        }
        else if (session.getUri().equals("/artists")) {
            try {
                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");
                if (token != null && token.equals(mToken)) {
                    // The helper fills result with the requested page and returns the flag sent as
                    // moreAvailable, so the reply looks like
                    // {"result":[...],"moreAvailable":true}. A missing offset or count throws, and
                    // the request ends in 404.
                    long offset = jsonQuery.getLong("offset");
                    long count = jsonQuery.getLong("count");

                    JSONArray result = new JSONArray();
                    boolean moreAvailable = MusicDatabaseHelper.getInstance(mContext).getArtists(result, offset, count);
                    JSONObject response = new JSONObject();
                    response.put("result", result);
                    response.put("moreAvailable", moreAvailable);

                    return new Response(Response.Status.OK, "application/json", response.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (session.getUri().indexOf("/artist/image/") == 0) {
            // The ID is the text after the last slash. "/artist/image/42" gives 42, while
            // "/artist/image/abc" fails to parse and ends in 404.
            String artistIDString = session.getUri().substring(session.getUri().lastIndexOf("/")+1);
            try {
                long artistID = Long.parseLong(artistIDString);

                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");

                if (token != null && token.equals(mToken)) {
                    String imagePath = MusicDatabaseHelper.getInstance(mContext).getImagePathForArtist(artistID);
                    if (imagePath != null) {
                        File f = new File(imagePath);
                        if (f.exists()) {
                            // The open stream is handed to NanoHTTPD, which sends it as the body.
                            return new Response(Response.Status.OK, "application/octet-stream", new FileInputStream(imagePath));
                        }
                    }
                }
            }
            catch (Exception ignore) {

            }
        }
        else if (session.getUri().equals("/albums")) {
            try {
                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");
                if (token != null && token.equals(mToken)) {
                    long offset = jsonQuery.getLong("offset");
                    long count = jsonQuery.getLong("count");

                    JSONArray result = new JSONArray();
                    boolean moreAvailable = MusicDatabaseHelper.getInstance(mContext).getAlbums(result, offset, count);
                    JSONObject response = new JSONObject();
                    response.put("result", result);
                    response.put("moreAvailable", moreAvailable);

                    return new Response(Response.Status.OK, "application/json", response.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (session.getUri().indexOf("/album/image/") == 0) {
            // Same handling as the artist image route, keyed by album ID.
            String albumIDString = session.getUri().substring(session.getUri().lastIndexOf("/")+1);
            try {
                long albumID = Long.parseLong(albumIDString);

                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");

                if (token != null && token.equals(mToken)) {
                    String imagePath = MusicDatabaseHelper.getInstance(mContext).getImagePathForAlbum(albumID);
                    if (imagePath != null) {
                        File f = new File(imagePath);
                        if (f.exists()) {
                            return new Response(Response.Status.OK, "application/octet-stream", new FileInputStream(imagePath));
                        }
                    }
                }
            }
            catch (Exception ignore) {

            }
        }
        else if (session.getUri().equals("/tracks")) {
            try {
                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");
                if (token != null && token.equals(mToken)) {
                    long offset = jsonQuery.getLong("offset");
                    long count = jsonQuery.getLong("count");

                    JSONArray result = new JSONArray();
                    boolean moreAvailable = MusicDatabaseHelper.getInstance(mContext).getTracks(result, offset, count);
                    JSONObject response = new JSONObject();
                    response.put("result", result);
                    response.put("moreAvailable", moreAvailable);

                    return new Response(Response.Status.OK, "application/json", response.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (session.getUri().equals("/playlists")) {
            try {
                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");
                if (token != null && token.equals(mToken)) {
                    long offset = jsonQuery.getLong("offset");
                    long count = jsonQuery.getLong("count");

                    JSONArray result = new JSONArray();
                    // These playlists come from MusicDatabaseHelper, not from PlaylistManager's
                    // files.
                    boolean moreAvailable = MusicDatabaseHelper.getInstance(mContext).getPlaylists(result, offset, count);
                    JSONObject response = new JSONObject();
                    response.put("result", result);
                    response.put("moreAvailable", moreAvailable);

                    return new Response(Response.Status.OK, "application/json", response.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (session.getUri().indexOf("/playlist/") == 0) {
            // Unlike the list routes, this returns the bare track array, with no paging and no
            // moreAvailable flag.
            String playlistIDString = session.getUri().substring(session.getUri().lastIndexOf("/")+1);
            try {
                long playlistID = Long.parseLong(playlistIDString);

                JSONObject jsonQuery = new JSONObject(postBody);
                String token = jsonQuery.getString("token");

                if (token != null && token.equals(mToken)) {
                    JSONArray result = new JSONArray();
                    MusicDatabaseHelper.getInstance(mContext).getPlaylistTracks(result, playlistID);

                    return new Response(Response.Status.OK, "application/json", result.toString());
                }
            }
            catch (Exception ignore) {

            }
        }
        else if (session.getUri().indexOf("/track/") == 0) {
            // This route checks a different token. The whole query string must equal the string
            // HelloUdpUtilities.getHashStringForString returns for the track's title, album and
            // artist joined together, and the JSON token is not used.
            String trackIDString = session.getUri().substring(session.getUri().lastIndexOf("/") + 1);
            try {
                long trackID = Long.parseLong(trackIDString);
                String token = session.getQueryParameterString();
                String validToken = "";
                String trackPath = null;

                SQLiteDatabase db = MusicDatabaseHelper.getInstance(mContext).getReadableDatabase();
                // Columns in order are 0 title, 1 album, 2 artist and 3 path. Because of the inner
                // joins, a track with no matching album or artist row yields no row.
                String sql = "SELECT tTbl.Title, alTbl.AlbumName, arTbl.ArtistName, tTbl.Path FROM TracksTable as tTbl " +
                        "INNER JOIN AlbumsTable as alTbl ON tTbl.AlbumID = alTbl.AlbumID " +
                        "INNER JOIN ArtistsTable as arTbl ON tTbl.ArtistID = arTbl.ArtistID " +
                        "WHERE TrackID = " + trackID;
                Cursor c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    String title = "";
                    String album = "";
                    String artist = "";
                    try {
                        // The path is read first, so if a later column fails, trackPath is still
                        // set and the unread fields stay empty in the hash string.
                        trackPath = c.getString(3);
                        title = c.getString(0);
                        album = c.getString(1);
                        artist = c.getString(2);
                    }
                    catch (Exception ignore) {

                    }

                    String hashString = title + album + artist;
                    validToken = HelloUdpUtilities.getHashStringForString(hashString);
                }
                // With no row, trackPath stays null and the request ends in 404.
                c.close();

                if (token != null && validToken != null && token.equals(validToken) && trackPath != null) {
                    File f = new File(trackPath);
                    if (f.exists()) {
                        return new Response(Response.Status.OK, "application/octet-stream", new FileInputStream(trackPath));
                    }
                }
            }
            catch (Exception ignore) {

            }
        }

        // Reached for unknown URIs, token mismatches and every failure caught inside a route.
        return new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /**
     * serve calls this from NanoHTTPD's request-handling thread, not the app's main thread.
     */
    public interface OnHelloReceivedHandler {
        void onHelloReceived(String address, String deviceName);
    }
}
