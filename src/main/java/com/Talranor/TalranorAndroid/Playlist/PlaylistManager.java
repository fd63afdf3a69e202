/*
 * Finds the playlist files in one directory and keeps a Playlist for each, sorted by name. The
 * constructor creates the directory if needed, loads every file with a matching extension and
 * sorts the list case-insensitively. addPlaylist and removePlaylist then create or delete files
 * and update the list without sorting again.
 */
package com.Talranor.TalranorAndroid.Playlist;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistManager {
    private ArrayList<Playlist> mPlaylists;
    private String mRootPath;
    private String mExtension;

    public PlaylistManager(String rootPath, String fileExtension) {
        mPlaylists = new ArrayList<Playlist>();
        mRootPath = rootPath;
        mExtension = fileExtension;

        File root = new File(rootPath);
        if (!root.exists()) {
            root.mkdirs();
        }

        File[] files = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Takes the text after the last dot of the full path. "Road Trip.playlist" matches
                // extension "playlist", while "x.playlist.bak" does not.
                String extension = pathname.getAbsolutePath().substring(pathname.getAbsolutePath().lastIndexOf('.') + 1);
                return extension.equals(mExtension);
            }
        });

        // listFiles returns null when root is not a readable directory, for instance if mkdirs
        // failed.
        if (files != null) {
            for(File f : files) {
                Playlist p = new Playlist(f.getAbsolutePath());
                mPlaylists.add(p);
            }
        }

        Collections.sort(mPlaylists, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist lhs, Playlist rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    public static PlaylistManager getDefaultInstance(Context ctx) {
        // Each call builds a new manager and rescans and reloads every file.
        return new PlaylistManager(ctx.getFilesDir() + File.separator + "Playlists", "playlist");
    }

    public Playlist[] getPlaylists() {
        return mPlaylists.toArray(new Playlist[0]);
    }

    /**
     * An exact, case-sensitive match on getName, and the first match wins, even though the sort
     * ignores case.
     */
    public Playlist getPlaylistWithName(String name) {
        for(Playlist p : mPlaylists) {
            if (p.getName().equals(name)) {
                return p;
            }
        }

        return null;
    }

    final String[] ReservedChars = {"|", "\\", "?", "*", "<", "\"", ":", ">", "/"};

    /**
     * Returns null if name contains a reserved character, if a file with that name already exists,
     * or if creating the file fails. Otherwise the new, empty playlist is appended at the end
     * rather than in sorted order.
     */
    public Playlist addPlaylist(String name) {
        for (String lChar : ReservedChars) {
            if (name.contains(lChar)) {
                return null;
            }
        }

        File newFile = new File(this.mRootPath + File.separator + name + "." + this.mExtension);
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
                Playlist p = new Playlist(newFile.getAbsolutePath());
                mPlaylists.add(p);
                return p;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        return null;
    }

    public void removePlaylist(String name) {
        Playlist p = getPlaylistWithName(name);
        if (p != null) {
            File f = new File(p.getPath());
            // The result of delete is not checked; the playlist leaves the list either way.
            f.delete();
            mPlaylists.remove(p);
        }
    }

}
