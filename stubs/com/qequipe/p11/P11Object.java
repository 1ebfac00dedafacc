/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.util.Arrays;

/**
 * An object on the token: a certificate (class 1), a public key (2) or a private key (3), named by
 * the CKA_ID that the three objects of one key entry share.
 */
public class P11Object {

    static final int CKA_CLASS = 0;
    static final int CKA_ID = 0x102;

    final int objectClass;
    final byte[] id;

    P11Object(int objectClass, byte[] id) {
        this.objectClass = objectClass;
        this.id = id;
    }

    boolean matches(P11Attribute attribute) {
        if (attribute.type == CKA_CLASS)
            return attribute.value instanceof Integer && (Integer) attribute.value == objectClass;
        if (attribute.type == CKA_ID)
            return attribute.value instanceof byte[] && Arrays.equals((byte[]) attribute.value, id);
        return false;
    }
}
