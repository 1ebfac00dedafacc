/*
 * Gives xades4j the certificate it asks for while a XAdES signature is verified: the signer
 * certificate passed at construction, or else a matching one from otherCerts. Only selection
 * happens here, and the result wraps that one certificate in XAdESValidationData. A selector that
 * matches nothing raises CannotSelectCertificateException.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.spongycastle.cert.X509CertificateHolder;

import xades4j.providers.CannotSelectCertificateException;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;
import xades4j.verification.UnexpectedJCAException;

public class XAdESCertificateValidationProvider implements CertificateValidationProvider {

    /**
     * Signer certificate as a holder; it is re-encoded into a JCA X509Certificate on every
     * validate call.
     */
    X509CertificateHolder certificate;

    public XAdESCertificateValidationProvider(X509CertificateHolder certificate) throws NoSuchAlgorithmException, NoSuchProviderException {
        this.certificate = certificate;
    }

    /**
     * validationDate is not consulted. If several of otherCerts match, the last one in iteration
     * order wins. Encoding or parsing failures are printed and null is returned.
     */
    @Override
    public ValidationData validate(X509CertSelector certSelector, Date validationDate, Collection<X509Certificate> otherCerts) throws CertificateValidationException, UnexpectedJCAException {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
            // Another certificate may be asked for, such as a time-stamp's TSA, which comes in otherCerts.
            if (!certSelector.match(cert))
                for (X509Certificate other : otherCerts)
                    if (certSelector.match(other))
                        cert = other;
            // chain, dates and revocation are checked by the caller, XAdESVerifier, each into its own bit
            if (!certSelector.match(cert))
                throw new CannotSelectCertificateException(certSelector, null);
            // The returned chain holds just the selected certificate.
            ArrayList<X509Certificate> certs = new ArrayList<>();
            certs.add(cert);
            return new XAdESValidationData(certs);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
