/*
 * Exercises the sharing server end to end over HTTP on the loopback address. The sharing menu item
 * toggles MediaServerService, which starts only once a user id and password are stored. The
 * accepted token is the hash of id plus password, sent in JSON POST bodies that list artists,
 * albums and tracks by offset and count, while a track's file is fetched by GET with the hash of
 * its title, album and artist as the query. A hello POST registers a nearby device for the start
 * screen's dialog, and a new password set while sharing runs switches the accepted token; the
 * finally block turns sharing off.
 */
package com.Talranor.TalranorAndroid.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.BelroVia.HelloUdp.HelloUdpUtilities;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.Library;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MediaServerServiceTest {

    /** Status and body of a request to the sharing server; a body makes it a POST. */
    static Object[] request(String path, String body) throws Exception {
        // The server is expected on this fixed loopback port, and the path selects the endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:12926" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST; with a null body the request stays a
        // GET.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status; for 400 and above getInputStream
        // throws, so the body is read from getErrorStream instead.
        int status = connection.getResponseCode();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(data);
        }
        // Index 0 is the boxed status, index 1 the raw body bytes.
        return new Object[] {status, data.toByteArray()};
    }

    /**
     * Asks for the first ten entries of a listing and returns the given field of each object in
     * the response's result array, in the server's order; a body that is not JSON or has no result
     * throws JSONException.
     */
    static List<String> names(String path, String token, String field) throws Exception {
        Object[] response = request(path, new JSONObject().put("token", token).put("offset", 0).put("count", 10).toString());
        JSONArray result = new JSONObject(new String((byte[]) response[1], StandardCharsets.UTF_8)).getJSONArray("result");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < result.length(); i++)
            names.add(result.getJSONObject(i).getString(field));
        return names;
    }

    @Test
    public void sharingServesTheLibraryAndCollectsNearbyDevices() throws Exception {
        Library library = new Library();
        MainActivity main = library.main;

        // without credentials there is no sharing
        shadowOf(main).clickMenuItem(MainActivity.MENU_SHARING);
        // host.run lets the menu action settle before isRunning is checked.
        library.host.run();
        assertFalse(MediaServerService.isRunning());

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(SettingsFragment.KEY_PREF_USER_ID, "anna").putString(SettingsFragment.KEY_PREF_USER_PASSWORD, "secret").commit();
        shadowOf(main).clickMenuItem(MainActivity.MENU_SHARING);
        library.host.run();
        assertTrue(MediaServerService.isRunning());
        try {
            // The token is the hash of the user id directly followed by the password, that is of
            // "annasecret".
            String token = HelloUdpUtilities.getHashStringForString("anna" + "secret");

            assertEquals(Arrays.asList("Lake Band", "River"), names("/artists", token, "ArtistName"));
            assertEquals(Arrays.asList("Shores", "Skies"), names("/albums", token, "AlbumName"));
            List<String> tracks = names("/tracks", token, "Title");
            // Track order is not asserted, so the titles are compared as a sorted set, which also
            // drops duplicates.
            assertEquals(Arrays.asList("Apple Song", "Bridge", "Cloud"), new ArrayList<>(new java.util.TreeSet<>(tracks)));
            // A wrong token gets 404 rather than an authentication status.
            assertEquals(404, request("/artists", new JSONObject().put("token", "wrong").put("offset", 0).put("count", 10).toString())[0]);

            // a track's file, for the hash of its title, album and artist only
            long bridgeId = tracks.indexOf("Bridge") + 1;
            Object[] file = request("/track/" + bridgeId + "?" + HelloUdpUtilities.getHashStringForString("Bridge" + "Shores" + "Lake Band"), null);
            assertEquals(200, file[0]);
            // The served body must match the fixture file byte for byte.
            assertArrayEquals(Files.readAllBytes(library.bridge.toPath()), (byte[]) file[1]);
            // A hash of the title alone is refused with 404.
            assertEquals(404, request("/track/" + bridgeId + "?" + HelloUdpUtilities.getHashStringForString("Bridge"), null)[0]);

            // a hello with the group token adds a nearby device, which the start screen lists
            request("/hello", new JSONObject().put("token", token).put("deviceName", "Kitchen tablet").toString());
            // The hello with a wrong token must add no device, so the dialog later holds exactly
            // one entry.
            request("/hello", new JSONObject().put("token", "wrong").put("deviceName", "Stranger").toString());
            library.host.run();
            shadowOf(main).clickMenuItem(MainActivity.MENU_NEARBY_DEVICES);
            library.host.run();
            // The nearby-devices menu shows an AlertDialog whose entries read as the device name
            // followed by the sender's address in parentheses.
            ListView devices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
            assertEquals(1, devices.getAdapter().getCount());
            assertEquals("Kitchen tablet (127.0.0.1)", devices.getAdapter().getItem(0));

            // a new password in Preferences while sharing runs: the API takes the new credentials only
            shadowOf(main).clickMenuItem(MainActivity.MENU_PREFERENCES);
            // Preferences opens another MainActivity whose fragment in android.R.id.content is the
            // SettingsFragment.
            MainActivity preferences = library.host.openStarted(main, MainActivity.class);
            SettingsFragment settings = (SettingsFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
            ((EditTextPreference) settings.findPreference(SettingsFragment.KEY_PREF_USER_PASSWORD)).setText("better");
            // host.run lets the changed password reach the running service before the API is
            // called again.
            library.host.run();
            assertEquals(Arrays.asList("Lake Band", "River"), names("/artists", HelloUdpUtilities.getHashStringForString("anna" + "better"), "ArtistName"));
            // The old token is now refused, so only the new credentials work.
            assertEquals(404, request("/artists", new JSONObject().put("token", token).put("offset", 0).put("count", 10).toString())[0]);
        } finally {
            // Sharing is toggled off in finally so a failed assertion does not leave the server
            // running.
            shadowOf(main).clickMenuItem(MainActivity.MENU_SHARING);
            library.host.run();
        }
        assertFalse(MediaServerService.isRunning());
    }
}
