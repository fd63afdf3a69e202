/*
 * Sends small UDP discovery datagrams to a multicast group, once or repeatedly on a timer. Each
 * datagram is a header, the device model and the hashed group token, URI-encoded and joined by
 * slashes, which is the format HelloUdpServer parses. A Wi-Fi multicast lock is acquired in the
 * constructor and released in finalize. One Timer thread runs every scheduled scan in order.
 */
package com.BelroVia.HelloUdp;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class HelloUdpClient {
    /**
     * Application context, so the client does not keep an Activity alive.
     */
    private final Context mContext;

    private final String mMulticastGroup;
    private final int mPort;
    /**
     * Only this hash of the group token is ever sent, never the raw token.
     */
    private final String mToken;

    /**
     * After cancel() this Timer rejects new tasks, so scan or scanRecurring then throws
     * IllegalStateException.
     */
    private Timer mTimer = new Timer();

    private WifiManager.MulticastLock mLock;

    public HelloUdpClient(Context ctx, String multicastGroup, int port, String groupToken) {
        mContext = ctx.getApplicationContext();
        mMulticastGroup = multicastGroup;
        mPort = port;
        mToken = HelloUdpUtilities.getHashStringForString(groupToken);

        obtainMulticastLock();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseMulticastLock();

        super.finalize();
    }

    private void obtainMulticastLock() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // Acquired only once; without a WifiManager no lock is taken.
        if((mLock == null) && (wifi != null)) {
            mLock = wifi.createMulticastLock("Discovery Lock");
            mLock.acquire();
        }
    }

    private void releaseMulticastLock() {
        if(mLock != null) {
            mLock.release();
            mLock = null;
        }
    }

    public void scan() {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    performScan();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * interval is in milliseconds and the first scan runs immediately.
     */
    public void scanRecurring(long interval) {
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    performScan();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0, interval);
    }

    public void cancel() {
        mTimer.cancel();
    }

    private void performScan() throws IOException {
        // For model "My Phone" the payload is "HelloUdp/My%20Phone/" followed by the token;
        // Uri.encode also escapes slashes, so the three fields stay separable.
        byte[] data = ("HelloUdp/"
                + Uri.encode(Build.MODEL)
                + "/"
                + Uri.encode(mToken)).getBytes("UTF-8");

        InetAddress host = InetAddress.getByName(mMulticastGroup);

        DatagramPacket pack = new DatagramPacket(data, data.length, host, mPort);

        // A fresh socket per scan, closed even when send throws.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(pack);
        } finally {
            socket.close();
        }
    }
}
