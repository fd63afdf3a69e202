/*
 * A playlist entry whose identifier is a file path. It is stored as a JSON object tagged with
 * TYPE, so PlaylistItem.fromJSON can rebuild it, and it counts as valid only while that file
 * exists.
 */
package com.Talranor.TalranorAndroid.Playlist;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PathPlaylistItem extends PlaylistItem {
    public static final String TYPE = "PathPlaylistItem";

    /**
     * This tags a fresh store before the setters run. The JSON constructor below adds no tag and
     * relies on obj already carrying one.
     */
    public PathPlaylistItem(String identifier, String title, String album, String artist) {
        super();
        try {
            mDataStore.put(KEY_TYPE, TYPE);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        this.setIdentifier(identifier);
        this.setTitle(title);
        this.setAlbum(album);
        this.setArtist(artist);
    }

    public PathPlaylistItem(JSONObject obj) {
        super(obj);
    }

    public String getPath() {
        return this.getIdentifier();
    }

    public boolean isValid() {
        return (new File(this.getIdentifier())).exists();
    }
}
