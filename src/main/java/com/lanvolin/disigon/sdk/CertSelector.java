package com.lanvolin.disigon.sdk;

/**
 * Chooses the signing certificate and its private key among the objects of a token session.
 */
public interface CertSelector {

    /**
     * @param session the token session to search
     * @return the chosen certificate, or null when none fits
     */
    CertReference select(Object session) throws SignatureException;
}
