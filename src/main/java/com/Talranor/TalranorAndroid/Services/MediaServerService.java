/*
 * Runs a background service that advertises this device and collects nearby peers. It starts a
 * multicast hello server, a recurring hello client scan and a MediaServer, all built on a token
 * hashed from the stored user id and password. Start, scan and stop requests arrive as intents
 * through onStartCommand, and state changes and newly seen peers go out as broadcasts carrying one
 * of the MESSAGE_ constants. Peers reported by the hello server (after a successful HTTP reply) or
 * by the media server are kept in a name-sorted list, and getNearbyDevices prunes entries older
 * than 30 seconds. A wake lock and a Wi-Fi lock are held from onCreate until onDestroy.
 */
package com.Talranor.TalranorAndroid.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.BelroVia.HelloUdp.HelloUdpClient;
import com.BelroVia.HelloUdp.HelloUdpServer;
import com.BelroVia.HelloUdp.HelloUdpUtilities;
import com.Talranor.CyberdriveZeus.MainActivity;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.TalranorAndroid.Settings.SettingsFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MediaServerService extends Service {
    /**
     * Values carried in the BROADCAST_MESSAGE extra: 1 means the running state changed, 2 means a
     * new nearby device appeared, 3 means the service asks listeners to shut down.
     */
    public static final int MESSAGE_CHANGED_STATE = 1;
    public static final int MESSAGE_CHANGED_NEARBY_DEVICES = MESSAGE_CHANGED_STATE + 1;
    public static final int MESSAGE_WANTS_SHUTDOWN = MESSAGE_CHANGED_STATE + 2;

    /**
     * Bound clients get the service instance itself through getServerService, so they can call
     * getNearbyDevices directly.
     */
    private final MediaServerServiceBinder mBinder = new MediaServerServiceBinder();
    private static final int mStatusBarNotificationId = 72947241;

    /**
     * onStartCommand dispatches on these actions, and only ACTION_START reads the EXTRA_TOKEN
     * extra.
     */
    public static final String ACTION_START = "com.Talranor.Service.MediaServerService.Start";
    public static final String ACTION_SCAN = "com.Talranor.Service.MediaServerService.Scan";
    public static final String ACTION_STOP = "com.Talranor.Service.MediaServerService.Stop";
    public static final String EXTRA_TOKEN = "com.Talranor.Service.MediaServerService.Token";

    /**
     * Receivers filter on BROADCAST_ACTION and read the int message from the BROADCAST_MESSAGE
     * extra.
     */
    public static final String BROADCAST_ACTION = "MediaServerServiceBroadcastAction";
    public static final String BROADCAST_MESSAGE = "MediaServerServiceExtraMessage";

    public class MediaServerServiceBinder extends Binder {
        public MediaServerService getServerService() {
            return MediaServerService.this;
        }
    }

    /**
     * A peer's identity is its address, which equals and hashCode use, while compareTo orders by
     * name. The list is therefore sorted by name but looked up by address. touch refreshes the
     * timestamp that drives expiry.
     */
    public static class NearbyDevice implements Comparable<NearbyDevice> {
        private String mAddr;
        private String mName;
        private long mTimeStamp;

        public NearbyDevice(String address, String deviceName) {
            mAddr = address;
            mName = deviceName;
            mTimeStamp = System.currentTimeMillis();
        }

        public String getAddress() {
            return mAddr;
        }

        public String getName() {
            return mName;
        }

        public void touch() {
            mTimeStamp = System.currentTimeMillis();
        }

        /**
         * Integer division truncates: 30999 ms gives 30, so getNearbyDevices keeps a device until
         * a full 31 seconds have passed.
         */
        public long getElapsedSeconds() {
            return (System.currentTimeMillis() - mTimeStamp) / 1000;
        }

        @Override
        public int hashCode() {
            return mAddr.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Devices are equal when their address hash codes match, so indexOf in receivedSignal
            // finds an existing entry whatever name it was reported with.
            return o instanceof NearbyDevice && ((NearbyDevice) o).hashCode() == this.hashCode();
        }

        @Override
        public int compareTo(NearbyDevice another) {
            return this.getName().compareTo(another.getName());
        }
    }

    /**
     * These are static so they span service instances. onCreate creates and acquires each lock
     * only when it is null, and onDestroy releases it and sets it back to null, so at most one of
     * each is held. mIsRunning can be read through isRunning without binding.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private static WifiManager.WifiLock mWifiLock = null;
    private static boolean mIsRunning = false;

    private HelloUdpServer mHelloServer;
    private HelloUdpClient mHelloClient;
    private MediaServer mMediaServer;

    /**
     * Hello replies arrive on worker threads, so this list is only touched inside the synchronized
     * receivedSignal and getNearbyDevices.
     */
    private ArrayList<NearbyDevice> mNearbyDeviceList = new ArrayList<NearbyDevice>();
    /**
     * Set by ACTION_START and cleared by ACTION_STOP. It starts false, so no nearby-device
     * broadcast goes out before a start request.
     */
    private boolean mShouldSendBroadcast;

    /**
     * Returns null unless both the user id and the password are non-empty. Otherwise it returns
     * the hash of the id followed directly by the password; for example, id "ann" and password
     * "pw" hash the string "annpw".
     */
    public static String getDefaultToken(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String hash = null;
        if (sharedPreferences.getString(SettingsFragment.KEY_PREF_USER_ID, "").length() > 0 && sharedPreferences.getString(SettingsFragment.KEY_PREF_USER_PASSWORD, "").length() > 0) {
            String tokenString = sharedPreferences.getString(SettingsFragment.KEY_PREF_USER_ID, "") + sharedPreferences.getString(SettingsFragment.KEY_PREF_USER_PASSWORD, "");
            hash = HelloUdpUtilities.getHashStringForString(tokenString);
        }

        return hash;
    }

    public static Intent getStartIntent(Context context, String token) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.setAction(ACTION_START);
        // A null token falls back to the stored-credentials token, which may itself be null. In
        // that case ACTION_START sends only the state broadcast.
        intent.putExtra(EXTRA_TOKEN, (token == null) ? getDefaultToken(context) : token);

        return intent;
    }

    public static Intent getScanIntent(Context context) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.setAction(ACTION_SCAN);
        return intent;
    }

    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, MediaServerService.class);
        intent.setAction(ACTION_STOP);
        return intent;
    }

    private Intent getBroadcastIntentWithMessage(int message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(BROADCAST_MESSAGE, message);
        return intent;
    }

    /**
     * True from onCreate until ACTION_STOP or onDestroy clears it.
     */
    public static boolean isRunning() {
        return mIsRunning;
    }

    private void createStatusBarNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.notification_sharing_icon);
        builder.setContentText("Sonaro");
        builder.setContentTitle(getResources().getString(R.string.library_sharing));
        builder.setContentIntent(pIntent);

        // Promotes the service to the foreground with this notification; tapping it opens
        // MainActivity and clears the activities above it.
        startForeground(mStatusBarNotificationId, builder.getNotification());
    }

    private void removeStatusBarNotification() {
        // Passing true also removes the notification shown by createStatusBarNotification.
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // isRunning reports true as soon as the service instance exists, even before any start
        // request.
        mIsRunning = true;

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            mWakeLock.acquire();
        }

        if (mWifiLock == null) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio fully active, so multicast and HTTP
            // traffic continue while the screen is off.
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Sonaro Media Server Wifi Lock");
            mWifiLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsRunning = false;
        // This also covers the case where the service is ended by stopService rather than
        // ACTION_STOP, so servers never outlive the service.
        stopServers();

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a START_STICKY service after killing
        // it; there is no token then, so the service stops itself.
        if (intent == null) {
            this.stopSelf();
        } else if (intent.getAction().equals(ACTION_SCAN)) {
            // Scan requests need no extra handling here
        } else if (intent.getAction().equals(ACTION_START)) {
            // Enables nearby-device broadcasts for peers found from now on.
            mShouldSendBroadcast = true;
            String token = intent.getStringExtra(EXTRA_TOKEN);

            // Without a token, no notification is shown and no server starts, but the state
            // broadcast below still goes out.
            if (token != null) {
                createStatusBarNotification();
                startServers(token);
            }

            Intent broadcastIntent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_STATE);
            sendBroadcast(broadcastIntent);
        } else if (intent.getAction().equals(ACTION_STOP)) {
            // The flag is cleared first so that peers reported during shutdown send no broadcast.
            // onDestroy will run stopServers again later, which does nothing because every field
            // is already null.
            mShouldSendBroadcast = false;

            mIsRunning = false;
            stopServers();
            removeStatusBarNotification();
            this.stopSelf();

            Intent broadcastIntent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_STATE);
            this.sendBroadcast(broadcastIntent);

            Intent broadcast = getBroadcastIntentWithMessage(MESSAGE_WANTS_SHUTDOWN);
            this.sendBroadcast(broadcast);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    private void startServers(String token) {
        // Servers that run were built on the token of their start: a new start builds them anew.
        stopServers();
        final String fToken = token;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String helloGroup = preferences.getString(SettingsFragment.KEY_PREF_HELLO_GROUP, "225.228.0.1");
        // A stored port that is not a number makes parseInt throw here, before any server is
        // built.
        int helloPort = Integer.parseInt(preferences.getString(SettingsFragment.KEY_PREF_HELLO_PORT, "12925"));
        // stopServers has just set all three fields to null, so each of these checks builds a
        // fresh object on the current token.
        if (mHelloServer == null) {
            mHelloServer = new HelloUdpServer(helloGroup, helloPort, token);
            mHelloServer.setOnHelloReceivedHandler(new HelloUdpServer.OnHelloReceivedHandler() {
                public void onHelloReceived(final String address, final String deviceName) {
                    final String fAddress = address;
                    final String fDeviceName = deviceName;
                    // Each hello gets its own thread because the HTTP exchange blocks and may take
                    // up to the two 3000 ms timeouts.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Answer the hello on the peer's HTTP port
                                String uriString = "http://" + fAddress + ":12926/hello";
                                JSONObject json = new JSONObject();
                                // The reply carries this device's token and model name in a JSON
                                // body.
                                json.put("token", fToken);
                                json.put("deviceName", Build.MODEL);

                                String encodedString = json.toString();

                                URL obj = new URL(uriString);
                                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                                con.setRequestMethod("POST");
                                con.setConnectTimeout(3000);
                                con.setReadTimeout(3000);
                                con.setDoOutput(true);

                                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                                os.writeBytes(encodedString);
                                os.flush();
                                os.close();

                                // HttpURLConnection throws here for error status codes, so the
                                // device is recorded only when the peer answers successfully.
                                InputStream is = con.getInputStream();

                                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                                StringBuilder response = new StringBuilder();

                                String line;
                                // The response is read to the end before the reader is closed.
                                while ((line = rd.readLine()) != null) {
                                    response.append(line);
                                    response.append('\r');
                                }

                                rd.close();

                                // Any failure in the exchange is printed and the peer is not added
                                // to the nearby list.
                                receivedSignal(fAddress, fDeviceName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                }
            });
        }
        mHelloServer.startServer();

        if (mHelloClient == null) {
            mHelloClient = new HelloUdpClient(this, helloGroup, helloPort, token);
            // Sends hello scans every 15000 ms until stopServers cancels the client.
            mHelloClient.scanRecurring(15000L);
        }

        if (mMediaServer == null) {
            mMediaServer = new MediaServer(token, this);
            mMediaServer.setOnHelloReceivedHandler(new MediaServer.OnHelloReceivedHandler() {
                public void onHelloReceived(String address, String deviceName) {
                    receivedSignal(address, deviceName);
                }
            });
        }
        // If the media server fails to start, the error is printed and the hello server and client
        // keep running.
        try {
            mMediaServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is set to null after stopping, so repeated calls do nothing and the next
     * startServers rebuilds everything.
     */
    private void stopServers() {
        if (mHelloServer != null) {
            mHelloServer.stopServer();
            mHelloServer = null;
        }

        if (mHelloClient != null) {
            mHelloClient.cancel();
            mHelloClient = null;
        }

        if (mMediaServer != null) {
            mMediaServer.stop();
            mMediaServer = null;
        }
    }

    /**
     * A known address only has its timestamp refreshed. A new one is appended, the list is
     * re-sorted by name, and MESSAGE_CHANGED_NEARBY_DEVICES is broadcast if enabled, so the
     * broadcast fires once per newly seen device.
     */
    private synchronized void receivedSignal(String address, String deviceName) {
        NearbyDevice foo = new NearbyDevice(address, deviceName);
        int idx = mNearbyDeviceList.indexOf(foo);

        if (idx >= 0) {
            mNearbyDeviceList.get(idx).touch();
        } else {
            mNearbyDeviceList.add(foo);
            Collections.sort(mNearbyDeviceList);

            if (mShouldSendBroadcast) {
                Intent intent = getBroadcastIntentWithMessage(MESSAGE_CHANGED_NEARBY_DEVICES);
                this.sendBroadcast(intent);
            }
        }
    }

    /**
     * Prunes the list in place and returns a snapshot array, so callers never hold the live list.
     */
    public synchronized NearbyDevice[] getNearbyDevices() {
        // Drop devices not heard from in the last 30 seconds
        for (int i = 0; i < mNearbyDeviceList.size(); i++) {
            if (mNearbyDeviceList.get(i).getElapsedSeconds() > 30L) {
                mNearbyDeviceList.remove(i);
                // Stepping i back makes the element that shifted into slot i get checked too.
                i--;
            }
        }

        return mNearbyDeviceList.toArray(new NearbyDevice[0]);
    }
}
