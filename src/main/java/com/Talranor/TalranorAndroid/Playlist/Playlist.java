/*
 * Holds one playlist file in memory: an ordered list of PlaylistItem entries plus string key-value
 * pairs, both taken from a single JSON object at mPath. The constructor calls load, which rebuilds
 * both collections from disk. add, insert, remove, clear and putValue change memory only, so
 * callers must call save to write changes back; save writes the same layout that load reads.
 */
package com.Talranor.TalranorAndroid.Playlist;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {
    private ArrayList<PlaylistItem> mItems;
    private HashMap<String, String> mKeyValueStore;

    public static final String KEY_ITEMS = "items";

    private String mPath;

    public Playlist(String path) {
        mItems = new ArrayList<PlaylistItem>();
        mKeyValueStore = new HashMap<String, String>();

        mPath = path;
        this.load();
    }

    /**
     * Both collections are emptied first. A missing file, an empty file (as addPlaylist creates)
     * or malformed JSON therefore leaves the playlist empty, with the exception only printed.
     * Items added before a later error stay in place.
     */
    public void load() {
        mItems.clear();
        mKeyValueStore.clear();

        try {
            File fl = new File(mPath);
            FileInputStream fin = new FileInputStream(fl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            fin.close();
            JSONObject object = new JSONObject(sb.toString());

            JSONArray array = object.getJSONArray(KEY_ITEMS);
            // Set when an entry is dropped for a missing file, so the pruned list is written back
            // once loading finishes.
            boolean needsSaveAfterLoad = false;
            for(int i = 0; i < array.length(); i++) {
                PlaylistItem item = PlaylistItem.fromJSON(array.getJSONObject(i));
                // While the storage is not mounted its files look missing, so entries are dropped
                // only from mounted storage.
                if (item.isValid() || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    mItems.add(item);
                }
                else {
                    needsSaveAfterLoad = true;
                }
            }

            //load values
            Iterator<?> keys = object.keys();
            while (keys.hasNext()) {
                // Only top-level keys other than KEY_ITEMS whose values are strings become pairs.
                // Numbers, booleans and nested values are skipped, so the next save loses them.
                String key = (String)keys.next();
                if (!key.equals(KEY_ITEMS)) {
                    if (object.get(key) instanceof String) {
                        mKeyValueStore.put(key, object.getString(key));
                    }
                }
            }

            if (needsSaveAfterLoad) {
                this.save();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

    }

    /**
     * Overwrites the whole file. The pairs are put first and KEY_ITEMS last, so a pair stored
     * under "items" is replaced by the item array.
     */
    public void save() {
        JSONArray array = new JSONArray();
        for(PlaylistItem item : mItems) {
            array.put(item.getJSON());
        }

        JSONObject object = new JSONObject();
        try {
            Iterator<Map.Entry<String, String>> entries = mKeyValueStore.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                object.put(entry.getKey(), entry.getValue());
            }

            object.put(KEY_ITEMS, array);
            String fileBody = object.toString();

            File fl = new File(mPath);
            FileOutputStream fos = new FileOutputStream(fl);
            try {
                // getBytes uses the platform default charset. The finally block closes the stream
                // even when the write throws.
                fos.write(fileBody.getBytes());
            } finally {
                fos.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Strips the directory and the last extension. For example, "/x/Playlists/Road Trip.playlist"
     * gives "Road Trip", "a.b.playlist" gives "a.b", and a name with no dot is returned unchanged.
     */
    public String getName() {
        String str = mPath.substring(mPath.lastIndexOf('/') + 1);
        str = str.replaceFirst("[.][^.]+$", "");
        return str;
    }

    public int size() {
        return mItems.size();
    }

    public void add(PlaylistItem item) {
        mItems.add(item);
    }

    public void insert(int index, PlaylistItem item) {
        mItems.add(index, item);
    }

    public PlaylistItem get(int index) {
        return mItems.get(index);
    }

    public void remove(int index) {
        mItems.remove(index);
    }

    /**
     * PlaylistItem does not override equals, so this removes the first entry that is this same
     * object.
     */
    public void remove(PlaylistItem item) {
        mItems.remove(item);
    }

    /**
     * Also drops the key-value pairs; the file keeps them until save is called.
     */
    public void clear() {
        mItems.clear();
        mKeyValueStore.clear();
    }

    public void putValue(String key, String value) {
        mKeyValueStore.put(key, value);
    }

    public String getValue(String key) {
        return mKeyValueStore.get(key);
    }
}
