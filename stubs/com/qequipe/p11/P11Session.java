/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;

/**
 * A session on the soft token. Its certificates are read without the PIN; the private keys open only
 * with it.
 */
public class P11Session {

    static final int CKR_DEVICE_ERROR = 0x30;
    static final int CKR_KEY_HANDLE_INVALID = 0x60;
    static final int CKR_MECHANISM_INVALID = 0x70;
    static final int CKR_PIN_INCORRECT = 0xA0;
    static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    static final int CKR_TOKEN_NOT_PRESENT = 0xE0;
    static final int CKR_USER_ALREADY_LOGGED_IN = 0x100;
    static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    /** The one signing mechanism of the soft token. */
    public static final long CKM_SHA256_RSA_PKCS = 0x40;

    private final File tokenFile;
    final KeyStore keyStore;
    private char[] pin;
    private boolean closed;

    P11Session(File tokenFile) throws P11Exception {
        this.tokenFile = tokenFile;
        this.keyStore = load(null);
    }

    private KeyStore load(char[] password) throws P11Exception {
        try (InputStream ins = new FileInputStream(tokenFile)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(ins, password);
            return store;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new P11Exception(CKR_PIN_INCORRECT);
            throw new P11Exception(tokenFile.isFile() ? CKR_DEVICE_ERROR : CKR_TOKEN_NOT_PRESENT);
        } catch (GeneralSecurityException e) {
            throw new P11Exception(CKR_DEVICE_ERROR);
        }
    }

    private void checkOpen() throws P11Exception {
        if (closed)
            throw new P11Exception(CKR_SESSION_HANDLE_INVALID);
    }

    /**
     * @return 0 (CKR_OK), 0xA0 (CKR_PIN_INCORRECT) or 0x100 (CKR_USER_ALREADY_LOGGED_IN)
     */
    public int login(int userType, String pin) throws P11Exception {
        checkOpen();
        if (isLoggedIn())
            return CKR_USER_ALREADY_LOGGED_IN;
        try {
            load(pin.toCharArray());
        } catch (P11Exception e) {
            if (e.getCKR() == CKR_PIN_INCORRECT)
                return CKR_PIN_INCORRECT;
            throw e;
        }
        this.pin = pin.toCharArray();
        return 0;
    }

    public void logout() throws P11Exception {
        checkOpen();
        if (!isLoggedIn())
            throw new P11Exception(CKR_USER_NOT_LOGGED_IN);
        pin = null;
    }

    public void close() throws P11Exception {
        checkOpen();
        pin = null;
        closed = true;
    }

    public boolean isLoggedIn() {
        return pin != null;
    }

    public P11ObjectCollection getObjects() throws P11Exception {
        checkOpen();
        return new P11ObjectCollection(this);
    }

    /**
     * Signs data with a private-key object of this token.
     * @return the PKCS#1 v1.5 signature value
     */
    public byte[] sign(long mechanism, P11Object key, byte[] data) throws P11Exception {
        checkOpen();
        if (mechanism != CKM_SHA256_RSA_PKCS)
            throw new P11Exception(CKR_MECHANISM_INVALID);
        if (!isLoggedIn())
            throw new P11Exception(CKR_USER_NOT_LOGGED_IN);
        if (key.objectClass != 3)
            throw new P11Exception(CKR_KEY_HANDLE_INVALID);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) keyStore.getKey(new String(key.id, StandardCharsets.UTF_8), pin));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new P11Exception(CKR_KEY_HANDLE_INVALID);
        }
    }
}
