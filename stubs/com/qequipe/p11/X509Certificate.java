/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

public class X509Certificate extends Certificate {

    X509Certificate(byte[] id, byte[] value) {
        super(id, value);
    }

    public byte[] getID() {
        return id.clone();
    }
}
