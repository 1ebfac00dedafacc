/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

public abstract class Certificate extends P11Object {

    private final byte[] value;

    Certificate(byte[] id, byte[] value) {
        super(1, id);
        this.value = value;
    }

    /** The DER encoding, CKA_VALUE. */
    public byte[] getValue() {
        return value.clone();
    }
}
