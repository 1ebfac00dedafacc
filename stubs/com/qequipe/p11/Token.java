/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.io.File;

public class Token {

    private final File tokenFile;

    Token(File tokenFile) {
        this.tokenFile = tokenFile;
    }

    public P11Session openSession(int flags) throws P11Exception {
        return new P11Session(tokenFile);
    }
}
