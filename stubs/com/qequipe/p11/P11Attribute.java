/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

/**
 * One attribute of a search template: CKA_CLASS (0) with an Integer, or CKA_ID (0x102) with bytes.
 */
public class P11Attribute {

    final int type;
    final Object value;

    public P11Attribute(int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
