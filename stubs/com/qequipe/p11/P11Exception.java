/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

public class P11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int ckr;

    public P11Exception(int ckr) {
        super(String.format("PKCS#11 error 0x%X", ckr));
        this.ckr = ckr;
    }

    public int getCKR() {
        return ckr;
    }
}
