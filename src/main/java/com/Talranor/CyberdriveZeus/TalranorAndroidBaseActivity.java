package com.Talranor.CyberdriveZeus;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: a support FragmentActivity, so they can host support fragments
 * and loaders.
 */
public class TalranorAndroidBaseActivity extends FragmentActivity {
}
