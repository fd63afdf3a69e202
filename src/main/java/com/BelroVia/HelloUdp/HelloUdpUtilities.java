package com.BelroVia.HelloUdp;

import java.security.MessageDigest;

/**
 * Helpers shared by the hello client and server.
 */
public class HelloUdpUtilities {
    /** The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex characters. */
    public static String getHashStringForString(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
