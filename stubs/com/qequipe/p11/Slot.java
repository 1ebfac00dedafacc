/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.io.File;

public class Slot {

    private final File tokenFile;

    Slot(File tokenFile) {
        this.tokenFile = tokenFile;
    }

    public boolean isTokenPresent() {
        return tokenFile.isFile();
    }

    public Token getToken() {
        return new Token(tokenFile);
    }
}
