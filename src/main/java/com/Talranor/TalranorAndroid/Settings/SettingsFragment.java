/*
 * Hosts the preference screen loaded from XML and reacts to edits while it is visible. A
 * sample-rate change updates its summary and sends the new rate to MediaPlayerService. A change to
 * the sharing user id or password restarts MediaServerService with a fresh token, or stops it, but
 * only when it is running. The listener is registered in onResume and unregistered in onPause, so
 * edits made while the screen is hidden are not acted on here.
 */
package com.Talranor.TalranorAndroid.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.Services.MediaServerService;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String KEY_PREF_SAMPLERATE = "pref_samplerate";
    /**
     * MediaServerService reads these keys to build its token and its hello group and port.
     */
    public static final String KEY_PREF_USER_ID = "pref_user_id";
    public static final String KEY_PREF_USER_PASSWORD = "pref_user_password";
    // Where the YouTube Data API and the hello datagrams go; the defaults are the fixed ones.
    public static final String KEY_PREF_YOUTUBE_ROOT_URL = "pref_youtube_root_url";
    public static final String KEY_PREF_HELLO_GROUP = "pref_hello_group";
    public static final String KEY_PREF_HELLO_PORT = "pref_hello_port";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are refreshed on resume because changes made while paused were not observed.
        updateSharingCredentialsSummary();
        updateSamplerateSummary();

        // Listen for preference changes while visible
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update the sample rate, if appropriate
        if (key.equals(KEY_PREF_SAMPLERATE)) {
            updateSamplerateSummary();
            // Unparsable text falls back to 44100, e.g. "abc" sends 44100 to the player service.
            String samplerateString = sharedPreferences.getString(KEY_PREF_SAMPLERATE, "44100");
            int samplerate = 44100;
            try {
                samplerate = Integer.parseInt(samplerateString);
            } catch (NumberFormatException e) {
                // Keep the default sample rate
            }

            Intent intent = MediaPlayerService.getSetSamplerateIntent(getActivity(), samplerate);
            // The rate reaches the player service as a start intent, which also starts that
            // service if it is not running.
            getActivity().startService(intent);
        } else if (key.equals(KEY_PREF_USER_ID) || key.equals(KEY_PREF_USER_PASSWORD)) {
            updateSharingCredentialsSummary();

            // Credential edits have no effect on a stopped service; it stays stopped.
            if (MediaServerService.isRunning()) {
                if (sharedPreferences.getString(KEY_PREF_USER_ID, "").length() > 0 && sharedPreferences.getString(KEY_PREF_USER_PASSWORD, "").length() > 0) {
                    // A null token makes getStartIntent hash the new credentials, and the
                    // service's startServers tears down and rebuilds its servers on that token.
                    Intent intent = MediaServerService.getStartIntent(getActivity(), null);
                    getActivity().startService(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.library_sharing_not_possible, Toast.LENGTH_LONG).show();

                    Intent intent = MediaServerService.getStopIntent(getActivity());
                    // stopService ends the service without going through ACTION_STOP, so its
                    // onDestroy stops the servers and releases the locks.
                    getActivity().stopService(intent);
                }
            }
        }
    }

    private void updateSamplerateSummary() {
        Preference sampleratePref = findPreference(KEY_PREF_SAMPLERATE);
        if (sampleratePref != null) {
            long samplerate = 44100;

            try {
                String samplerateString = getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_SAMPLERATE, "44100");
                // An empty string keeps 44100, because parsing it would throw.
                if (samplerateString.length() > 0) {
                    samplerate = Long.parseLong(samplerateString);
                }
            } catch (NumberFormatException e) {
                // Keep the default sample rate
            }

            // Shows the rate in kHz with one decimal, e.g. 44100 becomes "44.1 kHz" and 96000
            // becomes "96.0 kHz".
            sampleratePref.setSummary(String.format("%.1f kHz", (double) samplerate / 1000.0));
        }
    }

    private void updateSharingCredentialsSummary() {
    }
}
