/*
 * Loads a bitmap off the UI thread and shows it in this ImageView, either by downloading a URL on
 * a new thread or by reading embedded artwork from an audio file through a global operation queue.
 * Both paths decode in the background and post the result to a main-looper Handler, so
 * setImageBitmap runs only on the UI thread. mImageUrl holds the newest requested source and is
 * shared by both paths. A newer request interrupts the previous download thread or cancels the
 * pending queue operation, and each posted callback checks for interruption before showing
 * anything.
 */
package com.BelroVia.DSAsyncImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.BelroVia.OperationQueue.OperationQueue;
import com.Talranor.TalranorMetadataReader.TalranorMetadataObject;
import com.Talranor.TalranorMetadataReader.TalranorMetadataReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DSAsyncImageView extends ImageView {
    /**
     * Thread of the newest URL download; cleared on the main thread once that same thread's result
     * has been delivered.
     */
    private Thread mLoaderThread;
    /**
     * Newest requested source, URL or file path; the artwork path compares against it to skip
     * repeated requests and to drop stale results.
     */
    private String mImageUrl;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the pending artwork operation in the global queue, or -1 when none is pending.
     */
    private int mOperationId = -1;

    public DSAsyncImageView(Context context) {
        super(context);
    }

    public DSAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrlStringAsync(String urlString) {
        // An interrupted older download throws on its next chunk, or its posted callback skips the
        // bitmap because the thread still reports isInterrupted.
        if(mLoaderThread != null) {
            mLoaderThread.interrupt();
        }

        mImageUrl = urlString;

        mLoaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;

                try {
                    URL url = new URL(mImageUrl);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    is = url.openStream();

                    byte[] chunk = new byte[2048];
                    int bytesRead;

                    // Copies the stream in chunks of up to 2048 bytes until read returns -1 at end
                    // of stream.
                    while((bytesRead = is.read(chunk)) > 0) {
                        if(Thread.interrupted()) {
                            throw new Exception("Thread interrupted");
                        }

                        baos.write(chunk, 0, bytesRead);
                    }

                    byte[] bytes = baos.toByteArray();

                    // decodeByteArray returns null for bytes that are not a decodable image, and
                    // the callback then leaves the view unchanged.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // The loader field may already point to a newer thread (or be null) when this runs.
                    final Thread loaderThread = Thread.currentThread();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((bitmap != null) && (!loaderThread.isInterrupted())) {
                                setImageBitmap(bitmap);
                            }

                            // Clears the field only if no newer download has replaced it.
                            if (mLoaderThread == loaderThread) {
                                mLoaderThread = null;
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if(is != null) {
                        try {
                            is.close();
                        } catch(Exception e) { }
                    }
                }
            }
        });

        mLoaderThread.start();
    }

    /**
     * Returns true when a new artwork load was queued, false when path equals the newest requested
     * source; path must be non-null because equals is called on it.
     */
    public boolean setAudioFileArtworkPathAsync(final String path) {
        boolean result = false;

        if(path.equals(mImageUrl)) {
            // Artwork for this path has already been requested.
        } else {
            if(mOperationId >= 0) {
                OperationQueue.globalQueue().cancelOperation(mOperationId);
            }

            mImageUrl = path;

            final String fPath = path;

            mOperationId = OperationQueue.globalQueue().pushOperation(new Runnable() {
                @Override
                public void run() {
                    try {
                        TalranorMetadataReader reader = new TalranorMetadataReader();

                        TalranorMetadataObject metadata = reader.readMetadataOfFileAtPath(fPath, true);

                        Bitmap bitmap;

                        // Views wider than 256 pixels get full artwork, smaller ones the preview:
                        // width 300 uses getArtwork, width 200 getPreviewArtwork; before layout
                        // getWidth returns 0, so the preview is used.
                        if (getWidth() > 256) {
                            bitmap = metadata.getArtwork();
                        } else {
                            bitmap = metadata.getPreviewArtwork();
                        }

                        // The worker's interrupt flag is captured here because the callback runs
                        // on the main thread, where this thread's flag cannot be read.
                        final boolean fIsInterrupted = Thread.interrupted();
                        final Bitmap finalBitmap = bitmap;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is shown only if this path is still the newest
                                // request, so a slower older operation cannot overwrite newer
                                // artwork.
                                if ((finalBitmap != null)
                                 && (!fIsInterrupted)
                                 && (fPath.equals(mImageUrl))) {
                                    setImageBitmap(finalBitmap);
                                }

                                // A newer request's pending operation keeps its id.
                                if (fPath.equals(mImageUrl)) {
                                    mOperationId = -1;
                                }
                            }
                        });
                    } catch (Exception e) { }
                }
            });

            result = true;
        }

        return result;
    }
}
