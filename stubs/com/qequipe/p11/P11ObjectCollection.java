/*
 * Stand-in for the com.qequipe.p11 PKCS#11 wrapper, which no registry serves, and for the token, a
 * device: a soft token kept in one PKCS#12 file. Only the members that the SDK calls.
 */
package com.qequipe.p11;

import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The objects that a session sees: for each entry of the PKCS#12 file its certificate and public key,
 * and its private key only when the session is logged in.
 */
public class P11ObjectCollection {

    private final P11Session session;

    P11ObjectCollection(P11Session session) {
        this.session = session;
    }

    /**
     * @return up to max objects that match every attribute of the template
     */
    public List<P11Object> find(List<P11Attribute> template, int max) throws P11Exception {
        List<P11Object> found = new ArrayList<>();
        try {
            for (String alias : Collections.list(session.keyStore.aliases())) {
                byte[] id = alias.getBytes(StandardCharsets.UTF_8);
                List<P11Object> objects = new ArrayList<>();
                objects.add(new X509Certificate(id, session.keyStore.getCertificate(alias).getEncoded()));
                if (session.keyStore.isKeyEntry(alias)) {
                    objects.add(new P11Object(2, id));
                    if (session.isLoggedIn())
                        objects.add(new P11Object(3, id));
                }
                for (P11Object object : objects)
                    if (found.size() < max && template.stream().allMatch(object::matches))
                        found.add(object);
            }
        } catch (KeyStoreException | CertificateEncodingException e) {
            throw new P11Exception(P11Session.CKR_DEVICE_ERROR);
        }
        return found;
    }
}
