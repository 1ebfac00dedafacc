package com.lanvolin.disigon.sdk;

/**
 * Thrown when a certificate's revocation data can't be had.
 */
public class CertVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertVerificationException(String message) {
        super(message);
    }
}
