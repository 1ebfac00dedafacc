package com.lanvolin.disigon.sdk;

import org.spongycastle.cert.X509CertificateHolder;

/**
 * Holds the signing certificate and signs with its private key, wherever that key is kept.
 *
 * @see P11SignatureEngine
 */
public abstract class SignatureEngine {

    /**
     * @return the certificate whose key signs
     */
    public abstract X509CertificateHolder getCertificate() throws SignatureException;

    /**
     * Signs data with SHA-256 with RSA.
     * @return the PKCS#1 v1.5 signature value
     */
    public abstract byte[] sign(byte[] data) throws SignatureException;
}
