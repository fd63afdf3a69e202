package com.Talranor.CyberdriveZeus;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.Talranor.TalranorAndroid.Settings.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * A small tagged music library on the device storage, scanned as a user would scan it: from the
 * Settings screen that the start screen's menu opens.
 */
public class Library {
    public final AppHost host = new AppHost();
    public final ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity main;
    public final File apple, bridge, cloud;

    public Library() throws Exception {
        File shores = new File(host.storage, "Music/Shores");
        File skies = new File(host.storage, "Music/Skies");
        shores.mkdirs();
        skies.mkdirs();
        bridge = TestAudio.wav(new File(shores, "02 bridge.wav"), 3, 44100, 2, true,
                "TIT2", "Bridge", "TPE1", "Lake Band", "TALB", "Shores", "TRCK", "2/2");
        apple = TestAudio.wav(new File(shores, "01 apple.wav"), 3, 44100, 2, false,
                "TIT2", "Apple Song", "TPE1", "Lake Band", "TALB", "Shores", "TRCK", "1/2");
        cloud = TestAudio.wav(new File(skies, "cloud.wav"), 3, 22050, 1, false,
                "TIT2", "Cloud", "TPE1", "River", "TALB", "Skies", "TRCK", "1");

        main = start.setup().get();
        host.run();
        scan();
    }

    /**
     * Taps the scan button of the Settings screen and waits for the library's broadcast; the start
     * screen is stopped while Settings covers it and started again after.
     */
    public void scan() {
        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        start.pause().stop();
        SettingsActivity settings = host.openStarted(main, SettingsActivity.class);
        settings.findViewById(R.id.scanButton).performClick();
        boolean[] done = new boolean[1];
        settings.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                done[0] = true;
            }
        }, new android.content.IntentFilter("MediaScannerServiceBroadcastAction"));
        host.waitFor(() -> done[0], 20000);
        start.restart().resume();
        host.run();
    }

    /** Shows a tab of the library and gives the list it shows. */
    public ListView tab(int buttonId) {
        main.findViewById(buttonId).performClick();
        host.run();
        return list();
    }

    /** The list that the library's current tab shows. */
    public ListView list() {
        host.run();
        View switcher = main.findViewById(R.id.switcher);
        host.waitFor(() -> AppHost.find(switcher, ListView.class).getAdapter().getCount() > 0, 10000);
        return AppHost.find(switcher, ListView.class);
    }
}
