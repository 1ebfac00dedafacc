/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.io.File;

/**
 * The library; its path names the PKCS#12 file that the one slot's token is kept in.
 */
public class P11 {

    /** Set by the caller; the stand-in checks no licence. */
    public static String licensee;
    public static String productKey;

    private final File tokenFile;

    public P11(String path) {
        tokenFile = new File(path);
    }

    /** @return 0, CKR_OK */
    public int initialize(boolean useOSLocking) {
        return 0;
    }

    public SlotList getSlots() {
        SlotList slots = new SlotList();
        slots.add(new Slot(tokenFile));
        return slots;
    }

    /** The slot when its token file is there, else none. */
    public SlotList getActiveSlots() {
        SlotList slots = new SlotList();
        if (tokenFile.isFile())
            slots.add(new Slot(tokenFile));
        return slots;
    }

    /** @return 0, CKR_OK */
    public int finalize(Object reserved) {
        return 0;
    }
}
