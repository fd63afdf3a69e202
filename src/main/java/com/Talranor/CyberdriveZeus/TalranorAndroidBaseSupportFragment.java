package com.Talranor.CyberdriveZeus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.BelroVia.NavigationStackSwitcher.NavigationStackFragment;
import com.Talranor.TalranorAndroid.MediaPlayer.MediaPlayerService;

/**
 * Base of the library fragments: a fragment of a navigation stack that, while started, hears the
 * player's song changes through onMediaPlayerChangedSong.
 */
public class TalranorAndroidBaseSupportFragment extends NavigationStackFragment {

    private BroadcastReceiver mMediaPlayerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(MediaPlayerService.BROADCAST_MESSAGE, -1) == MediaPlayerService.MESSAGE_CHANGED_SONG) {
                onMediaPlayerChangedSong();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mMediaPlayerBroadcastReceiver, new IntentFilter(MediaPlayerService.BROADCAST_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mMediaPlayerBroadcastReceiver);
    }

    /** Called when the player moves to another song; subclasses redraw their rows. */
    public void onMediaPlayerChangedSong() {
    }
}
