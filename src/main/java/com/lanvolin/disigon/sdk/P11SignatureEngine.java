/*
 * Signs with a private key held on a PKCS#11 token. The certificate and its key handle are found
 * through the CertSelector on the first getCertificate or sign call, then cached in reference and
 * reused by later calls. The constructor that takes a certificate supplies its own selector: it
 * finds the token certificate with the same encoding, then the private key with the same CKA_ID.
 * Token errors become SignatureException carrying the token's CKR return value as the code.
 */
package com.lanvolin.disigon.sdk;

import com.qequipe.p11.P11Attribute;
import com.qequipe.p11.P11Exception;
import com.qequipe.p11.P11Object;
import com.qequipe.p11.P11ObjectCollection;
import com.qequipe.p11.P11Session;
import com.qequipe.p11.X509Certificate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.spongycastle.cert.X509CertificateHolder;

/**
 * Signs with a private key on a PKCS#11 token; the certificate is chosen by a CertSelector, or given.
 */
public class P11SignatureEngine extends SignatureEngine {

    /**
     * The same session is passed to the selector and used for every sign call.
     */
    private final P11Session session;
    private final CertSelector selector;
    /**
     * Set only after a selector call returns a reference; while it stays null, each call searches
     * the token again.
     */
    private CertReference reference;

    public P11SignatureEngine(P11Session session, CertSelector selector) {
        this.session = session;
        this.selector = selector;
    }

    /**
     * The certificate must be on the token; its private key is the one with the same CKA_ID.
     */
    public P11SignatureEngine(P11Session session, X509CertificateHolder certificate) {
        // CertSelector takes the session as Object, so the lambda casts it back. Every certificate
        // object is fetched (Integer.MAX_VALUE as the limit) and compared to the given
        // certificate's DER encoding byte by byte.
        this(session, tokenSession -> {
            try {
                byte[] encoded = certificate.getEncoded();
                P11ObjectCollection objects = ((P11Session) tokenSession).getObjects();
                // CKA_CLASS = CKO_CERTIFICATE
                for (P11Object object : objects.find(Arrays.asList(new P11Attribute(0, Integer.valueOf(1))), Integer.MAX_VALUE)) {
                    X509Certificate cert = (X509Certificate) object;
                    if (Arrays.equals(cert.getValue(), encoded)) {
                        CertReference certinfo = new CertReference();
                        certinfo.id = cert.getID();
                        // The given certificate's encoding is stored, and the check above makes it
                        // equal to the token's value.
                        certinfo.rawValue = encoded;
                        // CKA_CLASS = CKO_PRIVATE_KEY, CKA_ID
                        List<P11Object> keys = objects.find(Arrays.asList(new P11Attribute(0, Integer.valueOf(3)), new P11Attribute(258, cert.getID())), 1);
                        // The key search stops at one match. When no key matches, privKeyRef stays
                        // null and sign later fails with ERROR_PRIVATE_KEY_NOT_FOUND, whose
                        // message tells the user to log in.
                        certinfo.privKeyRef = keys.isEmpty() ? null : keys.get(0);
                        return certinfo;
                    }
                }
                // No certificate on the token has the same encoding; getReference turns this into
                // ERROR_CERTIFICATE_NOT_FOUND.
                return null;
            } catch (P11Exception ex) {
                throw new SignatureException(ex.getCKR(), ex.getMessage());
            } catch (IOException ex) {
                throw new SignatureException(SignatureException.ERROR_CERTIFICATE_EXCEPTION, ex.getMessage());
            }
        });
    }

    /**
     * Selects lazily, so creating the engine never touches the token; a null from the selector is
     * not cached.
     */
    private CertReference getReference() throws SignatureException {
        if (reference == null)
            reference = selector.select(session);
        if (reference == null)
            throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND, "No signing certificate on the token");
        return reference;
    }

    @Override
    public X509CertificateHolder getCertificate() throws SignatureException {
        try {
            // A new holder is parsed from the cached encoding on every call.
            return new X509CertificateHolder(getReference().rawValue);
        } catch (IOException ex) {
            throw new SignatureException(SignatureException.ERROR_CERTIFICATE_EXCEPTION, ex.getMessage());
        }
    }

    @Override
    public byte[] sign(byte[] data) throws SignatureException {
        Object privateKey = getReference().privKeyRef;
        if (privateKey == null)
            throw new SignatureException(SignatureException.ERROR_PRIVATE_KEY_NOT_FOUND, "No private key for the certificate; log in first");
        try {
            // The data goes to the token unhashed; the CKM_SHA256_RSA_PKCS mechanism hashes it
            // with SHA-256 and produces a PKCS#1 v1.5 RSA signature.
            return session.sign(P11Session.CKM_SHA256_RSA_PKCS, (P11Object) privateKey, data);
        } catch (P11Exception ex) {
            throw new SignatureException(ex.getCKR(), ex.getMessage());
        }
    }
}
