/*
 * Stand-in for the YouTube Data API v3 server, which cannot be had here: a small HTTP server that
 * answers the two calls the app makes, from a catalogue file (catalogue.json beside this file).
 *   GET {root}youtube/v3/search  q (words matched against titles), type=video, maxResults,
 *                                publishedAfter; answers ids only, as a SearchListResponse.
 *   GET {root}youtube/v3/videos  id (comma-separated); answers snippet (title, channel title,
 *                                description, medium and high thumbnails) and
 *                                contentDetails.duration, as a VideoListResponse.
 *   GET /thumbnails/ID/SIZE.png  a small one-colour picture per video.
 * Point the app's "pref_youtube_root_url" setting at http://127.0.0.1:PORT/.
 */
package standin.youtube;

import com.google.api.client.util.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves canned YouTube Data API answers on the loopback address from a catalogue read once at
 * construction. Search, videos and thumbnail paths each go to a helper, and any exception becomes
 * a 400 response carrying its text.
 */
public class YouTubeDataApiServer extends NanoHTTPD {
    private final JSONArray mVideos;

    public YouTubeDataApiServer(int port, File catalogue) throws Exception {
        super("127.0.0.1", port);
        mVideos = new JSONArray(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
    }

    /** The root URL to give the app's setting. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            Map<String, String> params = session.getParms();
            if (uri.equals("/youtube/v3/search"))
                return json(search(params));
            if (uri.equals("/youtube/v3/videos"))
                return json(videos(params, "http://" + session.getHeaders().get("host")));
            if (uri.startsWith("/thumbnails/") && uri.endsWith(".png"))
                return thumbnail(uri.split("/")[2]);
            return new Response(Response.Status.NOT_FOUND, "text/plain", "not found");
        } catch (Exception e) {
            return new Response(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
    }

    private JSONObject search(Map<String, String> params) throws Exception {
        String type = params.get("type");
        if (type != null && !type.equals("video"))
            return new JSONObject().put("kind", "youtube#searchListResponse").put("items", new JSONArray());
        // Unlike the real search, which ranks by relevance, a video matches only when every query
        // word is a substring of its title, and hits come back in catalogue order.
        String[] words = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+") : new String[0];
        long after = params.containsKey("publishedAfter") ? DateTime.parseRfc3339(params.get("publishedAfter")).getValue() : Long.MIN_VALUE;
        int max = params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : 5;

        JSONArray items = new JSONArray();
        for (int i = 0; i < mVideos.length() && items.length() < max; i++) {
            JSONObject video = mVideos.getJSONObject(i);
            String title = video.getString("title").toLowerCase(Locale.ROOT);
            boolean matches = DateTime.parseRfc3339(video.getString("publishedAt")).getValue() > after;
            for (String word : words)
                matches &= word.isEmpty() || title.contains(word);
            if (matches)
                items.put(new JSONObject().put("kind", "youtube#searchResult")
                        .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id"))));
        }
        return new JSONObject().put("kind", "youtube#searchListResponse").put("items", items);
    }

    private JSONObject videos(Map<String, String> params, String base) throws Exception {
        HashSet<String> ids = new HashSet<String>();
        for (String id : params.getOrDefault("id", "").split(","))
            ids.add(id.trim());
        JSONArray items = new JSONArray();
        for (int i = 0; i < mVideos.length(); i++) {
            JSONObject video = mVideos.getJSONObject(i);
            String id = video.getString("id");
            if (!ids.contains(id))
                continue;
            // Only these two sizes are given, each a flat 32 by 18 picture, whereas the real
            // medium and high thumbnails are 320 by 180 and 480 by 360.
            JSONObject thumbnails = new JSONObject()
                    .put("medium", new JSONObject().put("url", base + "/thumbnails/" + id + "/medium.png"))
                    .put("high", new JSONObject().put("url", base + "/thumbnails/" + id + "/high.png"));
            items.put(new JSONObject().put("kind", "youtube#video").put("id", id)
                    .put("snippet", new JSONObject().put("title", video.getString("title"))
                            .put("channelTitle", video.getString("channelTitle"))
                            .put("description", video.getString("description"))
                            .put("publishedAt", video.getString("publishedAt"))
                            .put("thumbnails", thumbnails))
                    .put("contentDetails", new JSONObject().put("duration", video.getString("duration"))));
        }
        return new JSONObject().put("kind", "youtube#videoListResponse").put("items", items);
    }

    private Response thumbnail(String id) throws Exception {
        BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        int colour = id.hashCode() & 0xffffff;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(Response.Status.OK, "image/png", new ByteArrayInputStream(png.toByteArray()));
    }

    private static Response json(JSONObject body) {
        return new Response(Response.Status.OK, "application/json; charset=UTF-8", body.toString());
    }
}
