/*
 * Holds one shared YouTube Data API client, created on the first getInstance call, and runs its
 * requests off the main thread. The client is built with the app name and a root URL from default
 * shared preferences, falling back to the library default. That preference is read only at
 * construction. executeRequest attaches the API key, executes the request on a new thread, and
 * posts the response, or null after any exception, to a main-thread Handler that calls the
 * listener.
 */
package com.Talranor.TalranorAndroid.YouTube;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequest;

import java.io.IOException;

public class YouTubeServiceHelper {

    private static YouTubeServiceHelper mGlobalServiceHelper;
    public static YouTubeServiceHelper getInstance (Context ctx){
        if(mGlobalServiceHelper == null){
            mGlobalServiceHelper = new YouTubeServiceHelper(ctx);
        }
        return mGlobalServiceHelper;
    }
    
    private Context mContext;
    private YouTube mYouTube;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * created this helper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    public YouTubeServiceHelper(Context ctx){
        mContext = ctx;
        // The initializer does nothing; the API key is added to each request in executeRequest
        // instead.
        mYouTube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            
            }
        }).setApplicationName(mContext.getResources().getString(R.string.app_name))
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(mContext).getString(SettingsFragment.KEY_PREF_YOUTUBE_ROOT_URL, YouTube.DEFAULT_ROOT_URL)).build();
    }
    
    public YouTube getYouTube(){
        return mYouTube;
    }
    
    public String getYouTubeApiKey(){
        return mContext.getResources().getString(R.string.api_key_youtube);
    }
    
    public interface OnRequestExecutionListener<T>{
        public void requestFinished(T responseObject);
    }
    
    public <T> void executeRequest (final YouTubeRequest<T> request, final OnRequestExecutionListener<T> listener){
        final YouTubeRequest<T> fRequest = request;
        final OnRequestExecutionListener<T> fListener = listener;
        
        // Set on the calling thread before the worker starts, so the request is complete when
        // execute runs.
        fRequest.setKey(getYouTubeApiKey());
        
        // Each call starts its own thread, so several requests can be in flight at once.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try{
                    final T responseObject = fRequest.execute();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fListener.requestFinished(responseObject);
                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                    // Failures reach the listener only as null; the exception itself is printed
                    // here and not passed on.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fListener.requestFinished(null);
                        }
                    });
                }
            }
        }).start();
    }
}
