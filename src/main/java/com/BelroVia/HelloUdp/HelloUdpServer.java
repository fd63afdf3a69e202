/*
 * Listens on a multicast group for datagrams in the format HelloUdpClient sends and reports each
 * matching sender to a handler. A single background thread owns the socket: it joins the group,
 * receives with a one-second timeout so it can notice shouldStop, splits each packet on slashes,
 * checks header and hashed token, and skips packets from this device's own addresses. The handler
 * is invoked on that background thread. mThread is never reset, so one instance starts at most
 * once.
 */
package com.BelroVia.HelloUdp;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;

public class HelloUdpServer {
    public interface OnHelloReceivedHandler {
        void onHelloReceived(String ipAddress, String model);
    }

    private Thread mThread;
    private OnHelloReceivedHandler mOnHelloReceivedHandler;
    /**
     * volatile so the receive loop sees the write made by stopServer on another thread.
     */
    private volatile boolean shouldStop = false;

    private final String mMulticastGroup;
    private final int mPort;
    private final String mToken;

    public HelloUdpServer(String multicastGroup, int port, String groupToken) {
        mMulticastGroup = multicastGroup;
        mPort = port;
        mToken = HelloUdpUtilities.getHashStringForString(groupToken);
    }

    public void setOnHelloReceivedHandler(OnHelloReceivedHandler h) {
        mOnHelloReceivedHandler = h;
    }

    public OnHelloReceivedHandler getOnHelloReceivedHandler() {
        return mOnHelloReceivedHandler;
    }

    public void startServer() {
        if(mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MulticastSocket socket = null;

                    try {
                        socket = new MulticastSocket(mPort);

                        InetAddress group = InetAddress.getByName(mMulticastGroup);
                        socket.joinGroup(group);

                        // receive throws SocketTimeoutException, an IOException, at least once per
                        // second, so stopping takes about a second at most.
                        socket.setSoTimeout(1000);
                    } catch(IOException e) {
                        e.printStackTrace();
                        // If creating or joining the socket fails, the thread ends without
                        // receiving anything.
                        socket = null;
                    }

                    if(socket != null) {
                        // Datagrams longer than 256 bytes are truncated to the buffer size.
                        byte[] buf = new byte[256];

                        while(!shouldStop) {
                            DatagramPacket pack = new DatagramPacket(buf, buf.length);
                            
                            try {
                                socket.receive(pack);
                            } catch (IOException e) {
                                // Timeouts and other receive errors both arrive here as a null
                                // packet.
                                pack = null;
                            }

                            if(pack != null) {
                                String[] message = null;

                                try {
                                    // Only the received bytes are decoded; the buffer may still
                                    // hold the tail of a longer earlier packet.
                                    message = new String(pack.getData(), 0, pack.getLength(), "UTF-8").split("/");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                // Splitting runs before decoding, so an escaped slash in a field
                                // survives: "HelloUdp/My%2FPhone/tok" gives three parts and the
                                // name decodes to "My/Phone".
                                if((message != null) && (message.length == 3)) {
                                    String header = Uri.decode(message[0]);
                                    String deviceName = Uri.decode(message[1]);
                                    String groupToken = Uri.decode(message[2]);

                                    // Only the first 32 characters, the length of the hashed
                                    // token, are compared with mToken.
                                    if (groupToken.length() > 32) {
                                        groupToken = groupToken.substring(0, 32);
                                    }

                                    if(header.equals("HelloUdp")
                                            && groupToken.equals(mToken)
                                            && getOnHelloReceivedHandler() != null
                                            && !isThisMyIpAddress(pack.getAddress())) {
                                        getOnHelloReceivedHandler().onHelloReceived(pack.getAddress().getHostAddress(), deviceName);
                                    }
                                }
                            } else if(mThread.isInterrupted()) {
                                break;
                            }
                        }

                        // Closing the socket also leaves the group and frees the port.
                        socket.close();
                    }
                }
            });

            mThread.start();
        }
    }

    public void stopServer() {
        if(mThread != null) {
            shouldStop = true;
            mThread.interrupt();
        }
    }

    /**
     * Wildcard, loopback and any address bound to a local interface count as this device; a lookup
     * error counts as not local.
     */
    private static boolean isThisMyIpAddress(InetAddress addr) {
        // Check against any address.
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        // See if it's my address.
        try {
            if (NetworkInterface.getByInetAddress(addr) != null)
                return true;
        } catch (SocketException e) {
            return false;
        }

        return false;
    }
}
