package com.lanvolin.disigon.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the signers and verifiers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies the whole stream into outs; neither stream is closed.
     */
    public static void copy(InputStream ins, OutputStream outs) throws IOException {
        ins.transferTo(outs);
    }
}
