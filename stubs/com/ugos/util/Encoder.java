/*
 * Stand-in for the com.ugos.util library, which no registry serves: only the members that the SDK
 * calls, handing on to Spongy Castle's Hex encoder.
 */
package com.ugos.util;

import org.spongycastle.util.encoders.Hex;

public class Encoder {

    private Encoder() {
    }

    /** The bytes as lower-case hexadecimal digits, two a byte. */
    public static String bytesToHexString(byte[] data) {
        return Hex.toHexString(data);
    }
}
