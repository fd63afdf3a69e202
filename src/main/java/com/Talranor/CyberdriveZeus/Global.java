package com.Talranor.CyberdriveZeus;

/**
 * App-wide state.
 */
public class Global {
    /** True while an external audio device is attached; no such device is ever connected here. */
    public static boolean CyberdriveDeviceIsConnected = false;
}
