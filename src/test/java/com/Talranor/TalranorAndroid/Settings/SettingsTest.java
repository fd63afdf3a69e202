/*
 * Checks two player settings through the UI. Picking a samplerate in Preferences is persisted
 * where MediaPlayerService reads it and is shown as the preference's summary, while the upsampling
 * toggle on the settings screen writes straight to the running player service. Each test builds
 * MainActivity and reaches the setting through its menu.
 */
package com.Talranor.TalranorAndroid.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.widget.ToggleButton;

import com.Talranor.CyberdriveZeus.AppHost;
import com.Talranor.CyberdriveZeus.AppTestRunner;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    @Test
    public void choosingASamplerateSetsThePlayerUpAtItAndKeepsIt() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        // 44100 is the persisted samplerate before any choice is made.
        assertEquals(44100, MediaPlayerService.getPersistedSamplerate(main));

        shadowOf(main).clickMenuItem(MainActivity.MENU_PREFERENCES);
        MainActivity preferences = host.openStarted(main, MainActivity.class);
        SettingsFragment fragment = (SettingsFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference samplerate = (ListPreference) fragment.findPreference(SettingsFragment.KEY_PREF_SAMPLERATE);
        // The value is the samplerate in hertz as a string; after host.run it reads back as 96000,
        // and the summary shows it in kilohertz with one decimal.
        samplerate.setValue("96000");
        host.run();

        assertEquals(96000, MediaPlayerService.getPersistedSamplerate(main));
        assertEquals("96.0 kHz", samplerate.getSummary().toString());
    }

    @Test
    public void theUpsamplingToggleIsSavedThroughThePlayer() {
        AppHost host = new AppHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        SettingsActivity settings = host.openStarted(main, SettingsActivity.class);
        MediaPlayerService player = host.service(MediaPlayerService.class);
        ToggleButton upsampling = settings.findViewById(R.id.upsamplingSwitch);
        // The toggle starts checked with upsampling on; each click flips it, and the service's
        // flag follows at once, with no host.run between.
        assertTrue(upsampling.isChecked());

        upsampling.performClick();
        assertFalse(player.getUpsamplingEnabled());
        upsampling.performClick();
        assertTrue(player.getUpsamplingEnabled());
    }
}
