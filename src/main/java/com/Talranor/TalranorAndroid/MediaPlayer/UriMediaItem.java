package com.Talranor.TalranorAndroid.MediaPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorMetadataReader.TalranorMetadataObject;
import com.Talranor.TalranorMetadataReader.TalranorMetadataReader;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSDSD;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class UriMediaItem extends MediaItem {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private String mTitle; // Media title
    private String mAlbum; // Album name
    private String mArtist; // Artist name
    private String mUriString; // URL of the Item. Can be local or remote
    private DownloadTask mDownloadTask; // Async task that is used to download remote files so they can be played
    private String mFileExtension = "dat"; // File extension

    private AudioTrack mAudioTrack; // Audio track that is used to play out. Created when playback is started
    private volatile Thread mAudioThread; // Audio thread that is used to play out. Created when playback is started
    private int mMixerSourceStream; // BASS decoding stream of the downloaded file
    private int mMixerStream; // BASS mixer to enable sample rate conversion
    private int mBitrate; // Bitrate read from the file's metadata
    private double mDuration; // Automatically retrieved duration when file begins buffering
    private long mDecodingPosition = 0; // Position of the decoding channel, which is may run very slightly faster than actual playback

    // CREATOR object is required by the Parcelable interface.
    public static final Parcelable.Creator<UriMediaItem> CREATOR = new Parcelable.Creator<UriMediaItem>() {
        @Override
        public UriMediaItem createFromParcel(Parcel source) {
            return new UriMediaItem(source);
        }

        @Override
        public UriMediaItem[] newArray(int size) {
            return new UriMediaItem[size];
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private class for downloading a file at the internet and saving it in the cache folder. Additionally updates the download progress
    // Returns the filepath it was saved to
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private String mTempPath;
        private boolean mIsDownloading = true;

        // Get temp path
        public String getPath(){
            return mTempPath;
        }

        // Is this task running
        public boolean isDownloading(){
            return mIsDownloading;
        }

        // When the task gets garbage collected, delete the temporary file
        @Override
        protected void finalize() throws Throwable {
            // Runs when the task object is collected. mTempPath is only set once onPreExecute has
            // run.
            new File(mTempPath).delete();
        }

        // On startup, create a random file name in the cache directory
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsDownloading = true;
            // The name is a random number of up to eight digits. The extension is read when the
            // task starts, so setFileExtension must be called before onGainFocus.
            mTempPath = getContext().getCacheDir().getAbsolutePath() + "/" + ((long)(99999999 * Math.random())) + "." + mFileExtension;
        }

        // Update the UI when download progress was made, and start playback once enough has been downloaded
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            int percentage = progress[0];
            onDownloadProgress(percentage);
            // Playback starts once more than 10 percent is on disk. The mMixerSourceStream check
            // makes this run only once, because later updates see the streams already built.
            // Progress is only published when the content length is known.
            if (percentage > 10 && mMixerSourceStream == 0) {
                onRefreshBass();
                if (mMixerSourceStream != 0) {
                    // A separate throwaway stream measures the length so the decoding source's
                    // position is not touched. It is freed right away.
                    int stream = BASS.BASS_StreamCreateFile(getPath(), 0, 0, 0);
                    mDuration = BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE));
                    BASS.BASS_StreamFree(stream);
                }
                play(true);
            }
        }

        // Finish loading once the download is complete
        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (path != null){
                mIsDownloading = false;
                onDownloadProgress(100);
                // If no update ever passed 10 percent (a small file or an unknown content length),
                // the streams are built and playback starts here instead.
                if (mMixerSourceStream == 0){
                    onRefreshBass();
                    play(true);
                }
                // Streams opened on the partial file stop at its early length, so playback goes on
                // from the same place on streams over the whole file.
                else {
                    boolean wasPlaying = mAudioThread != null && mAudioThread.isAlive();
                    pause();
                    onRefreshBass();
                    if (wasPlaying)
                        play(true);
                }
                // The duration is measured again on the complete file, replacing the estimate
                // taken while it was still partial.
                int stream = BASS.BASS_StreamCreateFile(getPath(), 0, 0, 0);
                mDuration = BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE));
                BASS.BASS_StreamFree(stream);
                // loadMetadata requires isDownloading to be false, so it must run after
                // mIsDownloading is cleared above.
                loadMetadata();
                onMetadataChanged();
            } else {
                onPlaybackFinished(); // TODO: Send an error message if there was a download error
            }
        }

        // Download the file
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();

                // Error handling
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST){
                    // Any status of 400 or above returns null, which onPostExecute reports as
                    // playback finished.
                    return null;
                }

                // file length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(mTempPath);

                byte data[] = new byte[131072];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Write to file
                    output.write(data, 0, count);
                    output.flush();
                    // Update UI
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow. For example, 5,000,000
                        // of 20,000,000 bytes gives 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                }
            } catch (Exception e) {
                // A failed download reports null, like an error status.
                return null;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
                catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return mTempPath;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialize with new URI media item
    public UriMediaItem(Context context, String uriString) {
        super(context);

        mUriString = uriString;
        mTitle = "";
        mAlbum = "";
        mArtist = "";

        if (mUriString.contains(".")){
            // Everything after the last dot is taken and lowercased, so "song.MP3" gives "mp3". A
            // suffix not in the supported list, such as "mp3?x=1", leaves the default "dat".
            String extension = mUriString.substring(mUriString.lastIndexOf(".") + 1).toLowerCase();  // get the file extension

            if (MediaPlayerService.supportedFileExtensions.contains(extension)){
                mFileExtension = extension;
            }
        }
        // mDownloadTask is still null here, so no streams are created yet. They are built later
        // from the download task.
        onRefreshBass();
    }

    /**
     * Only the URI travels through the parcel. Title, album, artist, duration and the cached file
     * all start over.
     */
    private UriMediaItem(Parcel in) {
        super(null);

        // Read URI string
        mUriString = in.readString();
        mTitle = "";
        mAlbum = "";
        mArtist = "";

        if (mUriString.contains(".")){
            String extension = mUriString.substring(mUriString.lastIndexOf(".") + 1).toLowerCase();  // get the file extension

            if (MediaPlayerService.supportedFileExtensions.contains(extension)){
                mFileExtension = extension;
            }
        }
        onRefreshBass();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Recreate the BASS streams
    @Override
    public void onRefreshBass() {
        // Both handles are freed as a pair, keyed on the mixer handle, so each refresh owns
        // exactly one source and mixer.
        if (mMixerStream != 0) {
            BASS.BASS_StreamFree(mMixerStream);
            BASS.BASS_StreamFree(mMixerSourceStream);
            mMixerStream = 0;
            mMixerSourceStream = 0;
        }

        if (mDownloadTask != null && mDownloadTask.getPath() != null) {
            // Create the source stream, trying DSD first
            mMixerSourceStream = BASSDSD.BASS_DSD_StreamCreateFile(mDownloadTask.getPath(), 0, 0, BASS.BASS_STREAM_DECODE, 96000);
            // A 0 handle means the DSD attempt failed, so the file is opened with the general
            // decoder instead.
            if (mMixerSourceStream == 0)
                mMixerSourceStream = BASS.BASS_StreamCreateFile(mDownloadTask.getPath(), 0, 0, BASS.BASS_STREAM_DECODE);
            // Read only after the new source exists, because getSamplerate queries
            // mMixerSourceStream.
            int samplerate = getSamplerate();

            // Create a stereo mixer stream at the recommended output sample rate
            mMixerStream = BASSmix.BASS_Mixer_StreamCreate(MediaPlayerService.getRecommendedOutputSamplerate(samplerate, getContext()), 2, BASS.BASS_STREAM_DECODE | BASSmix.BASS_MIXER_END);
            BASSmix.BASS_Mixer_StreamAddChannel(mMixerStream, mMixerSourceStream, BASSmix.BASS_MIXER_NORAMPIN);

            // Set EQ stream
            Equalizer.SetEQStream(mMixerSourceStream);
        }
    }

    // Dispose of stream to prevent memory leaks
    @Override
    public void onRemove() {
        // pause interrupts the audio thread and releases the track before the streams are freed.
        pause();
        BASS.BASS_StreamFree(mMixerStream);
        BASS.BASS_StreamFree(mMixerSourceStream);

        // A finished task is kept, so its file stays available for later stream refreshes.
        if (mDownloadTask != null && mDownloadTask.isDownloading()){
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Get Title
    @Override
    public String getTitle() {
        return mTitle;
    }
    // Set Title
    public void setTitle(String value) { mTitle = value; }

    // Get Album
    @Override
    public String getAlbum() {
        return mAlbum;
    }
    // Set Album
    public void setAlbum(String value) { mAlbum = value; }

    // Get Artist
    @Override
    public String getArtist() { return mArtist; }
    // Set Artist
    public void setArtist(String value) { mArtist = value; }

    // Set Duration
    public void setDuration(long value) { mDuration = value; }

    // Set File Extension Manually - used for playing playlists where the extension of the file part is not known. This should be called before loading!
    public void setFileExtension(String ext) {mFileExtension = ext;}

    // Load metadata, but only once the download task is complete
    private void loadMetadata() {
        // Metadata is read only from a completed file, with the source stream in place.
        if (mDownloadTask != null && !mDownloadTask.isDownloading() && mMixerSourceStream != 0) {
            TalranorMetadataReader mr = new TalranorMetadataReader();

            TalranorMetadataObject metadata = mr.readMetadataOfFileAtPath(mDownloadTask.getPath());
            if (metadata != null){
                String title = metadata.title;
                // An empty title falls back to the URI. Artist and album fall back to localized
                // strings.
                if (title == null || title.length() == 0)
                    title = mUriString; // Set the title to the URI if the title tag is not present

                String artist = metadata.artist;
                if (artist == null || artist.length() == 0)
                    artist = getContext().getResources().getString(R.string.string_unknown_artist);

                String album = metadata.album;
                if (album == null || album.length() == 0)
                    album = getContext().getResources().getString(R.string.string_unknown_album);

                mTitle = title;
                mAlbum = album;
                mArtist = artist;
                mBitrate = (int) metadata.bitrate;
            }
        }
    }

    // Load the artwork, but only once the download task is complete
    @Override
    public Bitmap getArtwork() {
        if (mDownloadTask != null && !mDownloadTask.isDownloading() && mMixerSourceStream != 0) {
            TalranorMetadataReader mr = new TalranorMetadataReader();
            TalranorMetadataObject metadata = mr.readMetadataOfFileAtPath(mDownloadTask.getPath());
            return metadata != null ? metadata.getArtwork() : null;
        } else {
            return null;
        }
    }

    // Get the artwork preview. Loads original artwork for now.
    @Override
    public Bitmap getArtworkPreview() {
        return getArtwork();
    } // TODO: create and cache scaled down version

    // Get sample rate
    @Override
    public int getSamplerate() {
        int samplerate = 0;
        if (mMixerSourceStream != 0) {
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(mMixerSourceStream, info);
            samplerate = info.freq;
        }
        return samplerate;
    }

    // Get bitrate in bps
    @Override
    public int getBitrate() { return mBitrate; }

    // Get the duration. Automatically set when enough bytes have been downloaded
    @Override
    public double getDuration() { return mDuration; }

    // Get the playback position, or 0 if not ready
    @Override
    public double getPosition() { return (mMixerSourceStream != 0) ? BASS.BASS_ChannelBytes2Seconds(mMixerSourceStream, BASSmix.BASS_Mixer_ChannelGetPosition(mMixerSourceStream, BASS.BASS_POS_BYTE)) : 0; }
    // Set the playback position. This only works if the seek will not be more advanced than the amount that has been downloaded
    @Override
    public void setPosition(double pos) {
        // The seek target as a percentage of the duration. For example, 30 s of 120 s gives 25,
        // which must be below getProgress().
        int progressWithSeek = (int) ((pos / getDuration()) * 100.0);
        if (pos >= 0.0 && pos < getDuration() && progressWithSeek < getProgress()){
            long decodingPos = BASS.BASS_ChannelSeconds2Bytes(mMixerSourceStream, pos);
            BASSmix.BASS_Mixer_ChannelSetPosition(mMixerSourceStream, decodingPos, BASS.BASS_POS_BYTE); // sync stream to audio playback
            // Saved so that a newly started audio thread resumes from here.
            mDecodingPosition = decodingPos;
        }
    }

    // Start playback on a new audio thread
    @Override
    public void play(boolean isRefresh) {
        // Only one audio thread at a time. Calls before the mixer exists do nothing.
        if (mAudioThread == null && mMixerStream != 0) {
            mAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                    // Write decoded audio to track
                    try {
                        // Each new thread gets a fresh AudioTrack, so the position left by the
                        // last thread or seek is restored first.
                        BASSmix.BASS_Mixer_ChannelSetPosition(mMixerSourceStream, mDecodingPosition, BASS.BASS_POS_BYTE); // sync stream to audio playback
                        boolean terminateFlag = false;

                        // Read samplerate
                        BASS.BASS_CHANNELINFO channelinfo = new BASS.BASS_CHANNELINFO();
                        BASS.BASS_ChannelGetInfo(mMixerStream, channelinfo);

                        // Create audio track with twice the minimum buffer size
                        int playbackChannels = (channelinfo.chans == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                        // 16-bit PCM matches the mixer, which is created without a float flag. The
                        // decode buffer below uses the same byte size, so each write fits the
                        // track.
                        int bufferSize = AudioTrack.getMinBufferSize(channelinfo.freq, playbackChannels, AudioFormat.ENCODING_PCM_16BIT) * 2;
                        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, channelinfo.freq, playbackChannels, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                        mAudioTrack.play();

                        // Create the buffer for the decoded audio
                        ByteBuffer data = ByteBuffer.allocate(bufferSize);
                        int decodedLength = BASS.BASS_ChannelGetData(mMixerStream, data, bufferSize);

                        // While there is audio to play, keep playing
                        while (decodedLength > 0) {
                            // Stop when the thread was interrupted
                            terminateFlag = Thread.interrupted();
                            if (terminateFlag) break;

                            mAudioTrack.write(data.array(), 0, decodedLength);
                            // This is the decoder's position, which runs slightly ahead of what is
                            // audible.
                            mDecodingPosition = BASSmix.BASS_Mixer_ChannelGetPosition(mMixerSourceStream, BASS.BASS_POS_BYTE);

                            decodedLength = BASS.BASS_ChannelGetData(mMixerStream, data, bufferSize);
                        }
                        // An interrupted exit returns without reporting the end, as does a read
                        // that failed because pause() or onRemove freed the streams. Only a
                        // natural end does.
                        if (terminateFlag || mAudioThread != Thread.currentThread()) return;
                    } catch (Exception ignored) {
                        // If pause releases the track during a write, the exception lands here and
                        // the thread returns without onPlaybackFinished. After pause() and play()
                        // the field holds the next thread's track.
                        if (mAudioThread == Thread.currentThread() && mAudioTrack != null) {
                            mAudioTrack.release();
                            mAudioTrack = null;
                        }
                        return;
                    }
                    // Reached when BASS_ChannelGetData returns 0 or -1, meaning the mixer has
                    // nothing left.
                    onPlaybackFinished();
                }
            });
            mAudioThread.start();
        }
    }

    // Called to stop the player
    @Override
    public void pause() {
        if (mAudioThread != null){
            mAudioThread.interrupt();
            // Cleared at once, so isPlaying turns false and play can start a new thread while the
            // old one winds down.
            mAudioThread = null;
        }

        if (mAudioTrack != null) {
            // Flushing before release discards any audio still buffered, so nothing plays late.
            mAudioTrack.pause();
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    // Is this item playing?
    @Override
    public boolean isPlaying() {
        return mAudioThread != null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Called when this item gains focus
    @Override
    public void onGainFocus(){
        super.onGainFocus();
        // Create downloader, but only if the mixer stream doesn't exist and there is no task or it was cancelled
        if (mMixerStream == 0 && (mDownloadTask == null || mDownloadTask.isCancelled())){
            mDownloadTask = new DownloadTask();
            mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUriString);
        }
        // Gaining focus always restarts decoding from the beginning.
        mDecodingPosition = 0;
    }

    // Called when this item loses focus
    @Override
    public void onLoseFocus(){
        super.onLoseFocus();
        // Only the download is cancelled. Existing streams and the position are kept.
        if (mDownloadTask != null && mDownloadTask.isDownloading())
            mDownloadTask.cancel(true);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the URI is written, matching the single readString in the Parcel constructor.
        out.writeString(mUriString);
    }
}
