/*
 * Shows the settings screen. It sets the DSD radio group and the upsampling toggle from the
 * "AppSettings" preferences, shows the app version, hides the DSD and sample-rate views, and
 * offers a button that starts MediaScannerService. Between onStart and onStop it binds to
 * MediaPlayerService; once connected, the toggle reflects and drives the player service's
 * upsampling setting. The DSD choice is saved to preferences as the checked button's child index.
 */
package com.Talranor.TalranorAndroid.Settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Talranor.CyberdriveZeus.Global;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;
import com.Talranor.TalranorAndroid.Services.MediaScannerService;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Preference file name and keys, shared by the instance handlers and the static getters that
     * other classes call.
     */
    private static String Preferences = "AppSettings";
    private static String DSD = "keyDSD";
    private static String UpsamplingEnabled = "keyUpsampling";
    private boolean mBound = false;
    private MediaPlayerService mPlayerService;

    /**
     * Ordinals must match the radio buttons' child order (PCMConversion 0, DoP 1), because
     * onCreate checks the child at the stored ordinal and the radio listener stores a child index.
     */
    public enum DSDMode {
        PCMConversion, DoP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView version = (TextView) findViewById(R.id.version);

        Button ltBtn = (Button) findViewById(R.id.ltBtn);
        ltBtn.setOnClickListener(this);

        RadioGroup dsdMode = (RadioGroup) findViewById(R.id.radioGroup1);
        // With nothing stored, mode 0 checks the first child.
        dsdMode.check(dsdMode.getChildAt(getDSDMode(this).ordinal()).getId());

        ToggleButton upsampling = (ToggleButton) findViewById(R.id.upsamplingSwitch);
        upsampling.setChecked(getUpsamplingEnabled(this));

        // Listeners are attached only after the initial state is set, so restoring the controls
        // does not write preferences or call the service.
        dsdMode.setOnCheckedChangeListener(this);
        upsampling.setOnCheckedChangeListener(this);

        TextView textView = (TextView) findViewById(R.id.textView);

        int[] samplerates = MediaPlayerService.getSupportedOutputSamplerates();
        for (int samplerate : samplerates) {
            // Appends each supported rate as its own line after whatever text the view already
            // holds.
            textView.setText(textView.getText() + String.format("%d kHz\n", samplerate));
        }

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Appends the version name followed by the version code in parentheses to the label's
            // existing text.
            version.setText(version.getText() + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // textView1 stays visible only while the Global connection flag is true.
        if (!Global.CyberdriveDeviceIsConnected) {
            TextView textViewEn = (TextView) findViewById(R.id.textView1);
            textViewEn.setVisibility(View.GONE);
        }

        dsdMode.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.hwsText)).setVisibility(View.GONE);
        findViewById(R.id.dsdText).setVisibility(View.GONE);

        Button scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serviceIntent = new Intent(SettingsActivity.this, MediaScannerService.class);
                startService(serviceIntent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        String url = "http://www.sonaro.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // Opens the fixed web page in whatever activity handles ACTION_VIEW for it.
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MediaPlayerService.class);
        // BIND_AUTO_CREATE creates the player service if it is not already running.
        bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart always binds, so the binding is released even before the connection arrives.
        unbindService(mPlayerServiceConnection);
        mBound = false;
    }

    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.MediaPlayerServiceBinder binder = (MediaPlayerService.MediaPlayerServiceBinder) service;
            mPlayerService = binder.getPlayerService();
            mBound = true;
            // The toggle now shows the service's value, which may differ from the preference used
            // in onCreate. Its listener then fires with mBound true and writes that same value
            // back to the service.
            updateButtonStates();
        }

        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    private void updateButtonStates() {
        if (mBound == true) {
            ToggleButton upsamplingButton = (ToggleButton) findViewById(R.id.upsamplingSwitch);
            if (upsamplingButton != null) {
                upsamplingButton.setChecked(mPlayerService.getUpsamplingEnabled());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Before the connection arrives, changing the toggle only changes the widget; the service
        // is not told.
        if (mBound == true) {
            mPlayerService.setUpsamplingEnabled(isChecked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences settings = getSharedPreferences(Preferences, 0);
        SharedPreferences.Editor edit = settings.edit();

        // Stores the position of the checked button, e.g. the second button saves 1, which
        // getDSDMode maps to DoP.
        edit.putInt(DSD, group.indexOfChild(findViewById(checkedId)));
        // commit writes synchronously, so getDSDMode sees the new value immediately.
        edit.commit();
    }

    public static boolean getUpsamplingEnabled(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(Preferences, 0);
        return settings.getBoolean(UpsamplingEnabled, false);
    }

    /**
     * With nothing stored, mode 0 gives PCMConversion.
     */
    public static DSDMode getDSDMode(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(Preferences, 0);
        int mode = settings.getInt(DSD, 0);

        return DSDMode.values()[mode];
    }
}
