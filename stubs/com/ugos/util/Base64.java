/*
 * Stand-in for the com.ugos.util library, which no registry serves: only the members that the SDK
 * calls, handing on to Spongy Castle's Base64 encoder. Decoding skips white space and line breaks,
 * which MIME and XML text hold.
 */
package com.ugos.util;

public class Base64 {

    private static final int MIME_LINE_LENGTH = 76;

    private Base64() {
    }

    public static byte[] decode(byte[] data) {
        return org.spongycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(String data) {
        return org.spongycastle.util.encoders.Base64.decode(data);
    }

    /**
     * @param lineBreaks true to break the text into MIME lines of 76 characters
     * @param urlSafe true for the URL and file name alphabet, with - and _ in place of + and /
     */
    public static String encode(byte[] data, boolean lineBreaks, boolean urlSafe) {
        String text = org.spongycastle.util.encoders.Base64.toBase64String(data);
        if (urlSafe)
            text = text.replace('+', '-').replace('/', '_');
        if (!lineBreaks)
            return text;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += MIME_LINE_LENGTH)
            sb.append(text, i, Math.min(text.length(), i + MIME_LINE_LENGTH)).append("\r\n");
        return sb.toString();
    }
}
