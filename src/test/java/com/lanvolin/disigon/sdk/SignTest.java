/*
 * Signs data with the token from StandIn and checks each signature by re-reading it and masking
 * its verification bitmask. It covers CAdES and plain CMS, enveloping and detached signatures,
 * adding a signer, countersigning a countersignature, TSA time-stamps and their failure, and
 * leaving out the CA certificate. One logged-in signer is opened before the class and closed after
 * it, so every test shares the same token session.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;

import standin.StandInCA;

/**
 * Signing P7M documents with the stand-in's token: CMS and CAdES, detached, multisignature,
 * countersignature, time-stamps.
 */
public class SignTest {

    private static final byte[] DATA = "Data to be signed".getBytes(StandardCharsets.UTF_8);
    /**
     * The bits a full CAdES signature by the qualified signer must set: its attributes, SHA-256, a
     * verified chain to the CA in CACertStore, validity, the qualified check and a loaded CRL.
     */
    private static final int CADES_BITS = P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_SHA256
            | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_CT | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_MD
            | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC | P7MDocument.VERIFIED_CERTIFICATE_CHAIN
            | P7MDocument.VERIFIED_CERT_VALIDITY | P7MDocument.VERIFIED_CERT_QUALIFIED | P7MDocument.VERIFIED_CRL;
    private static StandInCA ca;
    private static P11Signer signer;

    @BeforeClass
    public static void openToken() throws Exception {
        ca = StandIn.ca();
        signer = StandIn.signer();
    }

    @AfterClass
    public static void closeToken() throws Exception {
        signer.close();
    }

    /**
     * Only the requested bits are compared; any others the verification sets are ignored.
     */
    private static void assertVerifies(SignerInfo si, int bits) throws Exception {
        assertEquals(bits, si.verify().getVerificationBitmask() & bits);
    }

    @Test
    public void signsCadesEnveloping() throws Exception {
        // The stream overload is round-tripped through DER, so the checks run on the parsed
        // encoding.
        P7MDocument doc = P7MDocument.fromByteArray(signer.sign(new ByteArrayInputStream(DATA), new QualifiedCertSelector()).toDER());
        assertEquals(1, doc.getSignersCount());
        assertFalse(doc.isDetached());
        assertArrayEquals(DATA, doc.getPlainText());
        assertEquals(ca.qualifiedSigner, doc.getSignerInfo(0).getSignerCertificate());
        // The CA certificate is included by default; leavesTheCaCertificateOutWhenAskedTo covers
        // the other case.
        assertTrue(doc.getCertificates().contains(ca.caCertificate));
        assertEquals(CADES_BITS, doc.verify() & CADES_BITS);
        assertNotNull(doc.getSignerInfo(0).getSigningTime());
        assertFalse(doc.getSignerInfo(0).hasTimeStampToken());
    }

    @Test
    public void signsCmsDetachedByCertificate() throws Exception {
        X509CertificateHolder revoked = new X509CertificateHolder(ca.revokedSigner.getEncoded());
        // With the flags false, true the signature is plain CMS and detached. The signer is chosen
        // by its certificate, here the revoked one.
        P7MDocument doc = signer.sign(DATA, revoked, false, true, false, null);
        assertTrue(doc.isDetached());
        assertEquals(ca.revokedSigner, doc.getSignerInfo(0).getSignerCertificate());
        // An enveloping copy is verified. The signature still checks, but the CRL marks the
        // certificate revoked. Plain CMS carries no signing-certificate attribute, and this
        // certificate is not qualified.
        SignatureVerificationStatus status = P7MDocument.fromByteArray(signer.sign(DATA, revoked, false, false, false, null).toDER()).verify(0, null);
        int bits = status.getVerificationBitmask();
        assertEquals(P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_CRL_REVOKED,
                bits & (P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_CRL_REVOKED));
        assertEquals(0, bits & (P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC | P7MDocument.VERIFIED_CERT_QUALIFIED));
        assertTrue(status.getRevocationStatus().isRevoked());
    }

    @Test
    public void addsASignatureToAP7M() throws Exception {
        byte[] first = signer.sign(DATA, new QualifiedCertSelector()).toDER();
        X509CertificateHolder revoked = new X509CertificateHolder(ca.revokedSigner.getEncoded());
        // The last flag true adds a second signer to the existing P7M, so the content stays DATA
        // and the merged certificate set holds three certificates.
        P7MDocument doc = P7MDocument.fromByteArray(signer.sign(first, revoked, true, false, true, null).toDER());
        assertEquals(2, doc.getSignersCount());
        assertArrayEquals(DATA, doc.getPlainText());
        assertVerifies(doc.getSignerInfo(0), P7MDocument.VERIFIED_SIGNATURE);
        assertVerifies(doc.getSignerInfo(1), P7MDocument.VERIFIED_SIGNATURE);
        assertEquals(3, doc.getCertificates().size());
        // without multisignature the P7M itself is the content, and is read as a nested signature
        P7MDocument nested = signer.sign(first, new QualifiedCertSelector(), true, false, false);
        assertArrayEquals(first, nested.getPlainText());
        assertEquals(2, SignatureVerifier.createSignatureVerifier(nested.toDER()).getNumberOfSignatures());
        VerificationInfo outer = new VerifySignatureHelper().verify(nested.toDER()).getVerificationInfoList().get(0);
        assertTrue(outer.getInnerSignatures().get(0).isSignatureVerified());
    }

    @Test
    public void aNewSignatureAndCountersignatureGiveTheirSigningTime() throws Exception {
        P7MDocument doc = signer.sign(DATA, new QualifiedCertSelector());
        // The signing time must be within a minute of now, both for a new signature and for a
        // countersignature.
        assertTrue(Math.abs(doc.getSignerInfo(0).getSigningTime().getTime() - System.currentTimeMillis()) < 60000);
        doc = signer.countersign(doc, doc.getSignerInfo(0), new QualifiedCertSelector(), true, true, null);
        assertTrue(Math.abs(doc.getSignerInfo(0).getCounterSignature(0).getSigningTime().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void listsTheSignaturesOfAWrittenP7MOf64KiBSignedAgain() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // 70000 zero bytes exceed 64 KiB (65536). The written P7M is signed again and both
        // signatures must be listed and verify.
        signer.sign(new byte[70000], new QualifiedCertSelector()).write(written);
        SignatureVerifier verifier = SignatureVerifier.createSignatureVerifier(
                signer.sign(written.toByteArray(), new QualifiedCertSelector()).toDER());
        assertEquals(2, verifier.getNumberOfSignatures());
        for (int i = 0; i < 2; i++)
            assertEquals(P7MDocument.VERIFIED_SIGNATURE, verifier.verifySignature(i).getVerificationBitmask() & P7MDocument.VERIFIED_SIGNATURE);
    }

    @Test
    public void countersignsASignatureAndItsCountersignature() throws Exception {
        P7MDocument doc = signer.sign(DATA, new QualifiedCertSelector());
        X509CertificateHolder revoked = new X509CertificateHolder(ca.revokedSigner.getEncoded());
        doc = signer.countersign(doc, doc.getSignerInfo(0), new QualifiedCertSelector(), true, true, null);
        SignerInfo counter = doc.getSignerInfo(0).getCounterSignature(0);
        // The revoked signer countersigns the countersignature, not the main signature. After
        // re-parsing, main holds one countersignature, which in turn holds one.
        doc = P7MDocument.fromByteArray(signer.countersign(doc, counter, revoked, false, true, null).toDER());

        SignerInfo main = doc.getSignerInfo(0);
        assertEquals(1, main.getCounterSignaturesCount());
        counter = main.getCounterSignature(0);
        assertEquals(ca.qualifiedSigner, counter.getSignerCertificate());
        assertVerifies(counter, P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC);
        assertEquals(1, counter.getCounterSignaturesCount());
        SignerInfo counterCounter = counter.getCounterSignature(0);
        assertEquals(ca.revokedSigner, counterCounter.getSignerCertificate());
        assertVerifies(counterCounter, P7MDocument.VERIFIED_SIGNATURE);
        // The main signature must still carry every CAdES bit after two levels of countersigning.
        assertVerifies(main, CADES_BITS);
        assertTrue(SignatureVerifier.createSignatureVerifier(doc.toDER()).hasCounterSignature());
    }

    @Test
    public void timestampsTheSignature() throws Exception {
        P7MDocument doc = P7MDocument.fromByteArray(
                signer.sign(DATA, new QualifiedCertSelector(), true, false, false, new TSAClient(ca.tsaUrl())).toDER());
        SignerInfo si = doc.getSignerInfo(0);
        assertTrue(si.hasTimeStampToken());
        TimeStampInfo info = si.getTimeStampInfo();
        // The token's signer ID must carry the TSA certificate's serial, and its time must be
        // within a minute of now.
        assertEquals(ca.tsaCertificate.getSerialNumber(), info.getTst().getSID().getSerialNumber());
        assertTrue(info.getTSAName().contains("Stand-in TSA"));
        assertTrue(Math.abs(info.getTst().getTimeStampInfo().getGenTime().getTime() - System.currentTimeMillis()) < 60000);
        assertVerifies(si, CADES_BITS);
        // The time-stamp token is checked on its own: its certificate is the TSA's and its chain
        // must verify.
        SignatureVerificationStatus tst = si.verifyTimeStampToken();
        assertEquals(ca.tsaCertificate, tst.getCertificate());
        assertVerifies(si, P7MDocument.VERIFIED_SIGNATURE);
        assertEquals(P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_CERTIFICATE_CHAIN,
                tst.getVerificationBitmask() & (P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_CERTIFICATE_CHAIN));
        assertTrue(SignatureVerifier.createSignatureVerifier(doc.toDER()).hasTimeStamp());
    }

    @Test
    public void unreachableTsaGivesTspError() throws Exception {
        try {
            // The test expects no TSA to answer on port 1 of the loopback address; the resulting
            // failure must surface as ERROR_TSP_EXCEPTION.
            signer.sign(DATA, new QualifiedCertSelector(), true, false, false, new TSAClient("http://127.0.0.1:1/tsa"));
            fail("signed with no TSA");
        } catch (SignatureException ex) {
            assertEquals(SignatureException.ERROR_TSP_EXCEPTION, ex.getErrorCode());
        }
    }

    @Test
    public void leavesTheCaCertificateOutWhenAskedTo() throws Exception {
        // A global setting: the finally block sets it back to true so later tests still find the
        // CA certificate in their P7M. While false, only the signer certificate is included.
        Disigon.setAddCACertificate(false);
        try {
            P7MDocument doc = signer.sign(DATA, new QualifiedCertSelector());
            assertEquals(Arrays.asList((X509Certificate) ca.qualifiedSigner), doc.getCertificates());
        } finally {
            Disigon.setAddCACertificate(true);
        }
    }
}
