package com.Talranor.CyberdriveZeus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.Services.MediaServerService;

import com.Talranor.TalranorAndroid.Database.MusicDatabaseHelper;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;
import com.Talranor.TalranorAndroid.YouTube.YouTubeServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import standin.youtube.YouTubeDataApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the tests: Robolectric records started services and
 * activities but runs none, so this creates each service once, routes its binds to it, delivers
 * the intents started since the last call, and lets the main looper and background work run.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File storage = Environment.getExternalStorageDirectory();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    private final java.util.Set<Class<?>> mPlainStarted = new java.util.HashSet<>();

    private static YouTubeDataApiServer sYouTube;
    private static AppHost sCurrent;

    public AppHost() {
        sCurrent = this;
        // Each test starts from a new application: the app's singletons must not keep the last one.
        ReflectionHelpers.setStaticField(MusicDatabaseHelper.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(YouTubeServiceHelper.class, "mGlobalServiceHelper", null);
        // No traffic leaves this machine: the YouTube Data API is the stand-in on loopback, the
        // hello datagrams go to loopback.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsFragment.KEY_PREF_YOUTUBE_ROOT_URL, youTube().getRootUrl())
                .putString(SettingsFragment.KEY_PREF_HELLO_GROUP, "127.0.0.1")
                .putString(SettingsFragment.KEY_PREF_HELLO_PORT, "12925")
                .commit();
        // As on a device that holds its music, the external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the folder that holds the app's native libraries.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // Binding creates the player service; the sharing service runs only once it is started.
        service(MediaPlayerService.class);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaServerService.class));
    }

    /** Pauses the test's player, whose audio thread would otherwise post into the next test. */
    public static void end() {
        if (sCurrent != null && sCurrent.mServices.containsKey(MediaPlayerService.class))
            sCurrent.service(MediaPlayerService.class).pause();
        sCurrent = null;
    }

    public static synchronized YouTubeDataApiServer youTube() {
        if (sYouTube == null) {
            try {
                sYouTube = new YouTubeDataApiServer(0, new File("stubs/standin/youtube/catalogue.json"));
                sYouTube.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return sYouTube;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            mServices.put(cls, controller);
            // A service that runs can be bound.
            List<?> unbindable = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "unbindableComponents");
            unbindable.remove(new ComponentName(app, cls));
            Intent bind = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), controller.get().onBind(bind));
        }
        return (T) controller.get();
    }

    /** Ends the service and starts a new one, as the system does after the app's process is gone. */
    public <T extends Service> T restart(Class<T> cls) {
        mServices.remove(cls).destroy();
        mPlainStarted.remove(cls);
        return service(cls);
    }

    /** Delivers the started and stopped services, runs the main looper, until nothing is left. */
    public void run() {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                any = true;
                Class<? extends Service> cls = serviceClass(intent);
                // Robolectric lists binds among the started services, as plain intents; only the
                // first plain intent of the bound player service is taken for a start, and the
                // sharing service is only ever started with an action.
                if (intent.getAction() == null && (cls == MediaServerService.class || (cls == MediaPlayerService.class && !mPlainStarted.add(cls))))
                    continue;
                service(cls);
                mServices.get(cls).withIntent(intent).startCommand(0, ++mStartId);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                any = true;
                ServiceController<? extends Service> controller = mServices.remove(serviceClass(intent));
                if (controller != null)
                    controller.destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!any)
                return;
        }
    }

    /** Runs until the condition holds, for at most the given time. */
    public void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            run();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that was started last, as the system would. */
    public <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getName() + " to be started, got " + intent);
        T activity = Robolectric.buildActivity(expected, intent).setup().visible().get();
        run();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE)
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the list's row at the position, as a finger would. */
    public static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The titles of the player's queue, in user order. */
    public static List<String> queue(MediaPlayerService player) {
        List<String> titles = new ArrayList<>();
        for (com.Talranor.TalranorAndroid.MediaPlayer.MediaItem item : player.getItems())
            titles.add(item.getTitle());
        return titles;
    }

    /** The texts of the views with the given id in the list's rows, in order. */
    public static List<String> texts(ListView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            TextView text = row.findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }
}
