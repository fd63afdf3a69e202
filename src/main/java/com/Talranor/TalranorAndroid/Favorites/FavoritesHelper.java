/*
 * Stores favorite web radio stations as a JSON array of station objects in the file
 * radio.favorites, in the app's files directory, and identifies stations by their urlString field.
 * Every query and change re-reads and parses the whole file through readRadioFile, so nothing is
 * cached between calls. Changes rewrite the complete array through writeRadioFile. JSON errors end
 * an operation quietly: queries return false or an empty array, and changes leave the file as it
 * was.
 */
package com.Talranor.TalranorAndroid.Favorites;

import android.content.Context;

import com.Talranor.TalranorAndroid.WebRadio.WebRadioStation;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesHelper
{
    private Context mContext;
    private File mRadioFile;

    public FavoritesHelper(Context ctx)
    {
        mContext = ctx;
        mRadioFile = new File(mContext.getFilesDir(), "radio.favorites");
    }

    private String readRadioFile()
    {
        // A missing file yields "[]", so callers parse an empty list. An existing file that cannot
        // be read yields no JSON, so nothing is written over it.
        String fileContents = new JSONArray().toString();

        try {
            FileInputStream stream = new FileInputStream(mRadioFile);
            // Reads the whole file in one call into a buffer sized from the file's length.
            byte[] data = new byte[(int) mRadioFile.length()];
            stream.read(data);
            stream.close();

            fileContents = new String(data, "UTF-8");

        } catch (Exception e) {
            if (mRadioFile.exists())
                fileContents = "";
        }

        return fileContents;
    }

    /**
     * Replaces the whole file content. I/O errors are swallowed, so callers get no sign that a
     * write failed.
     */
    private void writeRadioFile(String s)
    {
        try {

            if(!mRadioFile.exists())
                mRadioFile.createNewFile();

            PrintWriter pw = new PrintWriter(mRadioFile);
            pw.print(s);
            pw.close();
        } catch (Exception e) {
        }
    }

    public boolean containsRadioStationUrl(String urlString)
    {
        try {
            // An empty string from an unreadable file fails to parse here, so the answer is false.
            JSONArray array = new JSONArray(readRadioFile());

            for(int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if(obj.getString("urlString").equals(urlString))
                    return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    public boolean containsRadioStation(WebRadioStation station)
    {
        return containsRadioStationUrl(station.getUrlString());
    }

    public WebRadioStation[] getRadioStations()
    {
        ArrayList<WebRadioStation> arrayList = new ArrayList<WebRadioStation>();

        try {
            JSONArray array = new JSONArray(readRadioFile());

            for(int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                arrayList.add(new WebRadioStation(obj.toString()));
            }
        } catch (JSONException e) {
        }

        return arrayList.toArray(new WebRadioStation[0]);
    }

    public void addRadioStation(WebRadioStation station)
    {
        // Duplicates are detected by URL, so adding a station that is already stored does nothing.
        // This check reads the file one extra time.
        if(containsRadioStation(station))
            return;

        try {
            JSONArray array = new JSONArray(readRadioFile());
            JSONObject obj = new JSONObject(station.toJSON());
            array.put(obj);

            String jsonString = array.toString();
            writeRadioFile(jsonString);
        } catch (JSONException e) {
        }
    }

    public void removeRadioStation(WebRadioStation station)
    {
        try {
            JSONArray array = new JSONArray(readRadioFile());

            // Only the first entry with a matching URL is marked. A value of -1 means no match,
            // and the copy below then rewrites the array unchanged.
            int deleteIndex = -1;
            for(int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if(obj.getString("urlString").equals(station.getUrlString())) {
                    deleteIndex = i;
                    break;
                }
            }

            JSONArray newArray = new JSONArray();
            for(int i = 0; i < array.length(); i++) {

                // Skips the marked entry by advancing i once more. For [A,B,C] with deleteIndex 1,
                // i=0 copies A, then i=1 jumps to 2 and copies C. If the marked entry is last, i
                // reaches the length and the loop stops.
                if(i == deleteIndex) {
                    i++;
                    if(i == array.length())
                        break;
                }

                newArray.put(array.get(i));
            }

            String jsonString = newArray.toString();
            writeRadioFile(jsonString);
        } catch (JSONException e) {
        }
    }
}
