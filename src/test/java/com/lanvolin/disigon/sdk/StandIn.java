/*
 * Shares one StandInCA and its token among the test classes, creating it on first use. Every call
 * to ca() also re-adds the CA certificate to CACertStore, so a test that emptied the store with
 * clearCACertStore gets the certificate back on its next ca() or signer() call.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import standin.StandInCA;

/**
 * The stand-in CA, started once for all the tests, with its CA certificate in CACertStore.
 */
final class StandIn {

    static final String PIN = "12345678";
    private static StandInCA ca;

    private StandIn() {
    }

    /**
     * Synchronized, so concurrent first calls create only one CA. It lives in a temporary
     * directory, and the TLS URL property points VerifySignatureHelper at its list.
     */
    static synchronized StandInCA ca() throws Exception {
        if (ca == null) {
            ca = new StandInCA(Files.createTempDirectory("standin").toFile(), PIN, 0);
            System.setProperty(VerifySignatureHelper.TLS_URL_PROPERTY, ca.tslUrl());
        }
        CACertStore.getInstance().addCertificate(ca.caCertificate);
        return ca;
    }

    /** A signer on the stand-in's token, slot 0, logged in. */
    static P11Signer signer() throws Exception {
        // Going through ca() starts the CA if no test has yet.
        P11Signer signer = new P11Signer(ca().tokenFile.getPath());
        signer.setSlot(0);
        signer.login(PIN);
        return signer;
    }

    /** Empties CACertStore. */
    static void clearCACertStore() throws Exception {
        // The store is emptied by reading in a serialized, empty HashMap.
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(empty)) {
            out.writeObject(new HashMap<String, Object>());
        }
        CACertStore.getInstance().read(new ByteArrayInputStream(empty.toByteArray()));
    }
}
