/*
 * Base type for playlist entries. Each entry keeps all its fields in one JSONObject, so getJSON
 * can hand the object out as-is and fromJSON can turn it back into an entry. Getters use
 * optString, so a missing field reads as an empty string. Setters put the value and only print a
 * JSONException.
 */
package com.Talranor.TalranorAndroid.Playlist;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistItem {
    public static final String KEY_TYPE = "type";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ALBUM = "album";
    public static final String KEY_ARTIST = "artist";

    protected JSONObject mDataStore;

    /**
     * Chooses the subclass from the type field. PathPlaylistItem.TYPE is the only known type; any
     * other type, or none, gives null.
     */
    public static PlaylistItem fromJSON(JSONObject obj) {
        String type = obj.optString(KEY_TYPE);
        if (PathPlaylistItem.TYPE.equals(type)) {
            return new PathPlaylistItem(obj);
        }

        return null;
    }

    public PlaylistItem() {
        mDataStore = new JSONObject();
    }

    /**
     * Keeps obj itself rather than a copy, so setters on this item also change that object.
     */
    public PlaylistItem(JSONObject obj) {
        mDataStore = obj;
    }

    public String getType() {
        return mDataStore.optString(KEY_TYPE);
    }

    /**
     * Subclasses may override this; Playlist.load drops entries for which it returns false.
     */
    public boolean isValid() {
        return true;
    }

    public String getIdentifier() {
        return mDataStore.optString(KEY_IDENTIFIER);
    }

    public void setIdentifier(String value) {
        try {
            mDataStore.put(KEY_IDENTIFIER, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return mDataStore.optString(KEY_TITLE);
    }

    public void setTitle(String value) {
        try {
            mDataStore.put(KEY_TITLE, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAlbum() {
        return mDataStore.optString(KEY_ALBUM);
    }

    public void setAlbum(String value) {
        try {
            mDataStore.put(KEY_ALBUM, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getArtist() {
        return mDataStore.optString(KEY_ARTIST);
    }

    public void setArtist(String value) {
        try {
            mDataStore.put(KEY_ARTIST, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSON() {
        return mDataStore;
    }
}
