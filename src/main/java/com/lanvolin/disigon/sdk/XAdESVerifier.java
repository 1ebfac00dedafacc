/*
 * Parses an XML document and keeps its ds:Signature elements in document order in a list that
 * every other method reads by index. load must run first, and an index outside the list fails in
 * List.get. verify decodes the first certificate in the signature and runs xades4j with it. It
 * then runs separate checks (signature, validity, qualified, SHA-256, chain, revocation), each of
 * which can add one bit to a bitmask that becomes the VerificationInfo's flags. A missing or
 * unparsable KeyInfo certificate throws SignatureException, while a failed check only leaves its
 * bit clear.
 */
package com.lanvolin.disigon.sdk;

import com.ugos.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;
import xades4j.properties.SigningTimeProperty;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;

/**
 * Reads the XML-DSig signatures of an XML document and verifies them as XAdES with xades4j.
 */
public class XAdESVerifier {

    private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * SignatureTimeStamp and EncapsulatedTimeStamp are found only under this namespace.
     */
    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Starts empty, so getSignatureCount returns 0 before load.
     */
    private List<Element> signatures = new ArrayList<>();

    /**
     * Reads the document and finds its signatures.
     * @return the number of signatures
     */
    public int load(InputStream ins) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // A document with any DOCTYPE fails to parse with SAXException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(ins);
        // Finds matching descendants at any depth, so a Signature nested inside another
        // signature's element gets its own index.
        NodeList found = doc.getElementsByTagNameNS(XMLDSIG_NS, "Signature");
        // A new list on each load, so loading again drops the earlier document's signatures.
        signatures = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++)
            signatures.add((Element) found.item(i));
        return signatures.size();
    }

    public int getSignatureCount() {
        return signatures.size();
    }

    private Element getEncapsulatedTimeStamp(int index) {
        // Looks anywhere inside the signature, takes the first SignatureTimeStamp and its first
        // EncapsulatedTimeStamp, and ignores the rest.
        NodeList timestamps = signatures.get(index).getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp");
        if (timestamps.getLength() == 0)
            return null;
        NodeList tokens = ((Element) timestamps.item(0)).getElementsByTagNameNS(XADES_NS, "EncapsulatedTimeStamp");
        return tokens.getLength() == 0 ? null : (Element) tokens.item(0);
    }

    public boolean hasTimestampToken(int index) {
        return getEncapsulatedTimeStamp(index) != null;
    }

    /**
     * @return the signature's SignatureTimeStamp, or null when it has none
     */
    public TimeStampToken getTimestampToken(int index) throws TSPException, IOException {
        Element token = getEncapsulatedTimeStamp(index);
        if (token == null)
            return null;
        try {
            // The element text is base64 of a CMS SignedData; the CMSException from parsing is
            // rethrown as TSPException, as the TimeStampToken constructor throws for a SignedData
            // that is not a token.
            return new TimeStampToken(new CMSSignedData(Base64.decode(token.getTextContent())));
        } catch (CMSException ex) {
            throw new TSPException(ex.getMessage(), ex);
        }
    }

    /**
     * Verifies the signature at the date (now when null) with the certificate of its KeyInfo, and
     * fills a VerificationInfo as VerifySignatureHelper fills one for a P7M signer.
     */
    public VerificationInfo verify(int index, Date date) throws SignatureException, CertificateEncodingException, NoSuchAlgorithmException {
        if (date == null)
            date = new Date();
        Element signature = signatures.get(index);
        // The first X509Certificate anywhere in the signature is taken as the signer's; any others
        // are ignored.
        NodeList keyInfoCerts = signature.getElementsByTagNameNS(XMLDSIG_NS, "X509Certificate");
        if (keyInfoCerts.getLength() == 0)
            throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND, "No certificate in KeyInfo");
        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(keyInfoCerts.item(0).getTextContent())));
        } catch (CertificateException ex) {
            throw new SignatureException(SignatureException.ERROR_CERTIFICATE_EXCEPTION, ex.getMessage());
        }

        VerificationInfo info = new VerificationInfo();
        int bitmask = 0;
        String form = null;
        NodeList methods = signature.getElementsByTagNameNS(XMLDSIG_NS, "SignatureMethod");
        // An empty algorithm when there is no SignatureMethod, so the SHA-256 bit stays clear.
        String algorithm = methods.getLength() > 0 ? ((Element) methods.item(0)).getAttribute("Algorithm") : "";
        try {
            // The validation provider is built on the KeyInfo certificate.
            XadesVerificationProfile profile = new XadesVerificationProfile(
                    new XAdESCertificateValidationProvider(new X509CertificateHolder(cert.getEncoded())));
            XAdESVerificationResult result = profile.newVerifier().verify(signature,
                    new SignatureSpecificVerificationOptions().setDefaultVerificationDate(date));
            // Reached only when xades4j returned without an exception.
            bitmask |= SignatureHelper.VERIFIED_SIGNATURE;
            form = result.getSignatureForm().name();
            // When several SigningTime properties are present, the last one wins.
            for (SigningTimeProperty signingTime : result.getPropertiesFilter().getOfType(SigningTimeProperty.class))
                info.setSigningTime(signingTime.getSigningTime().getTimeInMillis());
        } catch (XAdES4jException | GeneralSecurityException | IOException ex) {
            // Leaves VERIFIED_SIGNATURE clear and form null, so the type becomes plain "XAdES";
            // the certificate checks still run. Runtime exceptions are not caught here.
            System.out.println("XAdES verification failed: " + ex.getMessage());
        }

        try {
            // Validity is checked at the verification date, not at the current time.
            cert.checkValidity(date);
            bitmask |= SignatureHelper.VERIFIED_CERT_VALIDITY;
        } catch (CertificateException ex) {
        }
        // Any exception from isQualified counts as not qualified.
        try {
            if (SignatureHelper.isQualified(cert))
                bitmask |= SignatureHelper.VERIFIED_CERT_QUALIFIED;
        } catch (Exception ex) {
        }
        // A substring match that is case-sensitive: an Algorithm URI ending in rsa-sha256 sets the
        // bit, one ending in rsa-sha1 does not.
        if (algorithm.contains("sha256"))
            bitmask |= SignatureHelper.VERIFIED_SHA256;

        // the chain holds when every issuer up to the last one found in CACertStore signed the one below
        X509Certificate current = cert;
        // Example: for certificate, intermediate and root all in the store, two verify calls
        // succeed and the bit stays set; if the second fails, the bit is cleared again. With no
        // issuer in the store, the bit is never set.
        try {
            for (X509Certificate ca = CACertStore.getInstance().getIssuerCertificate(current); ca != null;
                 current = ca, ca = CACertStore.getInstance().getIssuerCertificate(current)) {
                // When the "SC" provider is not registered, NoSuchProviderException is a
                // GeneralSecurityException, so the chain bit ends up clear.
                current.verify(ca.getPublicKey(), "SC");
                bitmask |= SignatureHelper.VERIFIED_CERTIFICATE_CHAIN;
            }
        } catch (GeneralSecurityException ex) {
            bitmask &= ~SignatureHelper.VERIFIED_CERTIFICATE_CHAIN;
        }

        // GOOD sets VERIFIED_CRL and VERIFIED_CRL_LOADED; revoked sets VERIFIED_CRL_LOADED and
        // VERIFIED_CRL_REVOKED; any other status, such as unknown, sets neither.
        RevocationStatus revStatus = SignatureHelper.verifyStatus(cert, date);
        if (revStatus.getStatus() == P7MDocument.REVOCATION_STATUS_GOOD)
            bitmask |= SignatureHelper.VERIFIED_CRL | SignatureHelper.VERIFIED_CRL_LOADED;
        else if (revStatus.isRevoked())
            bitmask |= SignatureHelper.VERIFIED_CRL_LOADED | SignatureHelper.VERIFIED_CRL_REVOKED;

        // The bitmask is complete here; the fields set after it are ones the bitmask does not
        // carry.
        VerifySignatureHelper.bitmaskToVerificationInfo(bitmask, info);
        info.setSignatureType(form == null ? "XAdES" : "XAdES-" + form);
        // The revocation date and reason are stored only for a revoked certificate.
        if (revStatus.isRevoked()) {
            info.setRevocationStatusDate(revStatus.getRevocationDate());
            info.setRevocationStatusDescription(revStatus.getRevocationReasonDescription());
        }
        // The certificate's own fields are filled from the KeyInfo certificate, whether or not the
        // checks passed.
        VerifySignatureHelper.certificateToVerificationResult(cert, info);
        // Stores the effective date, which is the current time when the caller passed null.
        info.setVerificationDate(date);
        return info;
    }
}
