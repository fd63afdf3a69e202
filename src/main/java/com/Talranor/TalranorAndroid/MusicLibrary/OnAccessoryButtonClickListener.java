/*
 * Callback that receives a row's position and ID when its accessory button is tapped.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

public interface OnAccessoryButtonClickListener {
    public void onAccessoryButtonClick(int position, long fId);
}
