/*
 * Caches the preview artwork of media files as PNG files in an ImageCache folder inside the app's
 * private files directory, one file per source path. Every public method turns the source path
 * into a cache file name through cachePathForPath. The two lookup methods build the PNG on a miss
 * by calling addPathToCache, then return its path or its decoded bitmap. removePathFromCache
 * deletes the PNG, so the next lookup rebuilds it.
 */
package com.Talranor.TalranorAndroid.Database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Talranor.TalranorMetadataReader.TalranorMetadataObject;
import com.Talranor.TalranorMetadataReader.TalranorMetadataReader;

import java.io.File;
import java.io.FileOutputStream;

public class MediaImageCache
{
    private Context mContext;

    public MediaImageCache(Context context)
    {
        // Keeps the application context rather than the caller's, so holding it does not tie the
        // cache to a caller such as an activity; only getFilesDir is used from it.
        mContext = context.getApplicationContext();
    }

    public void addPathToCache(String path)
    {
        String cachePath = cachePathForPath(path);

        TalranorMetadataObject obj = new TalranorMetadataReader().readMetadataOfFileAtPath(path, true);
        Bitmap aBitmap = obj.getPreviewArtwork();

        FileOutputStream out = null;
        try {

            out = new FileOutputStream(cachePath);
            // PNG is lossless, so the quality value 100 is only there to fill the parameter.
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Catching Throwable also covers out still being null when the stream could not be
                // opened.
                out.close();
            } catch (Throwable ignore) {}
        }
    }

    public void removePathFromCache(String path)
    {
        String cachePath = cachePathForPath(path);
        File file = new File(cachePath);

        if(file.exists())
            file.delete();
    }

    public String cachedImagePathForPath(String path)
    {
        String cachePath = cachePathForPath(path);

        File file = new File(cachePath);

        if(!file.exists()) {
            addPathToCache(path);
        }

        return cachePath;
    }

    public Bitmap cachedBitmapForPath(String path)
    {
        String cachePath = cachePathForPath(path);
        Bitmap bitmap;

        File file = new File(cachePath);

        if(file.exists()) {
            bitmap = BitmapFactory.decodeFile(cachePath);
        } else {
            addPathToCache(path);
            // decodeFile returns null when no decodable image was written, so callers must handle
            // a null bitmap.
            bitmap = BitmapFactory.decodeFile(cachePath);
        }

        return bitmap;
    }

    private String cachePathForPath(String path)
    {
        // Strips path separators, dots and characters not allowed in file names, so the whole
        // source path becomes one flat name. For example, /sdcard/Music/a.mp3 becomes
        // sdcardMusicamp3 and is cached as filesDir/ImageCache/sdcardMusicamp3.png.
        String[] delete = {"|", "\\", "?", "*", "<", "\"", ":", ">", "/", "."};
        for(String s : delete) {
            path = path.replace(s, "");
        }

        String cachePath = mContext.getFilesDir() + "/ImageCache/" + path + ".png";
        File cacheFile = new File(cachePath);
        File cacheDir = new File(cacheFile.getParent());
        // Creates the ImageCache directory on every lookup, so the FileOutputStream in
        // addPathToCache can open its file.
        cacheDir.mkdirs();

        return cachePath;
    }
}
