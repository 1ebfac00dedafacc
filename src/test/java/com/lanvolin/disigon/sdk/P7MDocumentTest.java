/*
 * Builds its own RSA key and self-signed certificate with Spongy Castle and produces CMS signed
 * data from them. It then checks how P7MDocument reads that data, verifies it and writes it. Other
 * tests cover CACertStore save and read and the key-usage and qualified checks of CertHelper and
 * QualifiedCertSelector. The key and certificate are made once in the @BeforeClass method and
 * shared as static fields; each test only reads them.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.encoders.Hex;

/**
 * Reading and verifying P7M documents made here with Spongy Castle; the CA store; CertHelper.
 */
public class P7MDocumentTest {

    /**
     * Fixed content, so a test can compare the content read back byte for byte.
     */
    private static final byte[] CONTENT = "The content of the P7M".getBytes(StandardCharsets.UTF_8);
    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The instance is discarded; it is constructed only for its side effects, before any key
        // or certificate is made.
        new SignatureGenerator();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        cert = makeCertificate(BigInteger.TEN);
    }

    /**
     * Self-signed: issuer and subject are the same name, and the certificate is signed with its
     * own key. It is valid from one minute ago to one day ahead, so a check two days ahead falls
     * outside it. Its key usage is non-repudiation, digital signature and key encipherment, which
     * certHelperReadsKeyUsage expects in that order.
     */
    private static X509Certificate makeCertificate(BigInteger serial) throws Exception {
        X500Name name = new X500Name("CN=P7M Test,O=Test");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * attached true embeds the content in the CMS; false yields a detached signature without it.
     * The signer certificate is also added to the certificate set.
     */
    static byte[] makeP7M(byte[] content, boolean attached) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert));
        generator.addCertificates(new JcaCertStore(Arrays.asList(cert)));
        return generator.generate(new CMSProcessableByteArray(content), attached).getEncoded();
    }

    @Test
    public void readsAndVerifiesDerPemAndBase64() throws Exception {
        byte[] der = makeP7M(CONTENT, true);
        String base64 = Base64.toBase64String(der);
        // Inserts a newline after every run of 64 characters, so 130 Base64 characters become
        // lines of 64, 64 and 2.
        String pem = "-----BEGIN PKCS7-----\n" + base64.replaceAll("(.{64})", "$1\n") + "\n-----END PKCS7-----\n";
        // The same signature is given as DER, as PEM and as bare Base64 text, and each form must
        // read the same.
        for (byte[] form : new byte[][] {der, pem.getBytes(StandardCharsets.US_ASCII), base64.getBytes(StandardCharsets.US_ASCII)}) {
            P7MDocument doc = P7MDocument.fromByteArray(form);
            assertEquals(1, doc.getSignersCount());
            assertEquals(Arrays.asList(cert), doc.getCertificates());
            assertArrayEquals(CONTENT, doc.getPlainText());
            assertFalse(doc.isDetached());
            // Re-reading the DER encoding must reproduce it exactly.
            assertArrayEquals(doc.toDER(), P7MDocument.fromByteArray(doc.toDER()).toDER());
            assertEquals(cert, doc.getSignerInfo(0).getSignerCertificate());

            int bits = doc.verify();
            int expected = P7MDocument.VERIFIED_SIGNATURE | P7MDocument.VERIFIED_SHA256 | P7MDocument.VERIFIED_CERT_VALIDITY
                    | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_CT | P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_MD;
            // Masking with expected checks only these bits, so any other bits that verify sets do
            // not fail the test.
            assertEquals(expected, bits & expected);
            // no signingCertificateV2, no QcCompliance, no issuer in the CA store, no revocation service
            assertEquals(0, bits & (P7MDocument.VERIFIED_SIGNED_ATTRIBUTE_SC | P7MDocument.VERIFIED_CERT_QUALIFIED
                    | P7MDocument.VERIFIED_CERTIFICATE_CHAIN | P7MDocument.VERIFIED_CRL_LOADED));
            // With no revocation source the status for signer 0 is unknown rather than good.
            assertEquals(P7MDocument.REVOCATION_STATUS_UNKNOWN, doc.verify(0, null).getRevocationStatus().getStatus());
        }
    }

    @Test
    public void verifyOnAnExpiredDateClearsValidity() throws Exception {
        P7MDocument doc = P7MDocument.fromByteArray(makeP7M(CONTENT, true));
        // Two days ahead is past the certificate's one-day validity, so the validity bit clears
        // while the signature bit stays set.
        int bits = doc.getSignerInfo(0).verify(new Date(System.currentTimeMillis() + 2 * 86400000L)).getVerificationBitmask();
        assertEquals(0, bits & P7MDocument.VERIFIED_CERT_VALIDITY);
        assertEquals(P7MDocument.VERIFIED_SIGNATURE, bits & P7MDocument.VERIFIED_SIGNATURE);
    }

    @Test
    public void readsDetachedFromStreamAndWrites() throws Exception {
        P7MDocument doc = P7MDocument.fromInputStream(new ByteArrayInputStream(makeP7M(CONTENT, false)));
        assertTrue(doc.isDetached());
        assertEquals(1, doc.getCertificates().size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        assertArrayEquals(doc.toDER(), P7MDocument.fromByteArray(out.toByteArray()).toDER());
        // An IOException from the target stream must reach the caller; a normal return fails the
        // test.
        try {
            doc.write(new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("disk full");
                }
            });
            fail("a failed write returned normally");
        } catch (IOException expected) {
        }
    }

    @Test
    public void bytesThatAreNoCmsGiveInvalidCms() {
        // Neither plain text nor a short byte array is CMS; both must fail with ERROR_INVALID_CMS.
        for (byte[] bad : new byte[][] {"no CMS at all".getBytes(StandardCharsets.US_ASCII), {0x30, 0x03, 0x02, 0x01, 0x01}}) {
            try {
                P7MDocument.fromByteArray(bad);
                fail("no exception");
            } catch (SignatureException ex) {
                assertEquals(SignatureException.ERROR_INVALID_CMS, ex.getErrorCode());
            }
        }
    }

    @Test
    public void thumbprintKeepsTheLeadingZerosOfTheSha1() throws Exception {
        X509Certificate zero;
        byte[] sha1;
        BigInteger serial = BigInteger.ONE;
        // Tries serials 2, 3, … until the certificate's SHA-1 starts with a zero hex digit, which
        // about one in sixteen certificates does. The thumbprint must then keep that digit: a
        // digest starting with byte 0x0A must give a thumbprint starting with "0A".
        do {
            serial = serial.add(BigInteger.ONE);
            zero = makeCertificate(serial);
            sha1 = MessageDigest.getInstance("SHA-1").digest(zero.getEncoded());
        } while ((sha1[0] & 0xF0) != 0);
        VerificationInfo info = new VerificationInfo();
        VerifySignatureHelper.certificateToVerificationResult(zero, info);
        assertEquals(Hex.toHexString(sha1).toUpperCase(), info.getThumbprint());
    }

    @Test
    public void caCertStoreSavesAndReadsBack() throws Exception {
        // The store is a shared instance, so the count is taken after adding. Certificates left by
        // other tests, such as the CA from StandIn, are counted too. A save followed by a read
        // must leave the same count.
        CACertStore store = CACertStore.getInstance();
        store.addCertificate(cert);
        int count = store.getCertificateCount();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        store.save(saved);
        store.read(new ByteArrayInputStream(saved.toByteArray()));
        assertEquals(count, store.getCertificateCount());
        assertTrue(store.getCertificates().contains(cert));
        assertTrue(store.toCertStore().getCertificates(null).contains(cert));
        assertEquals(count, store.toKeyStore().size());
    }

    @Test
    public void certHelperReadsKeyUsage() throws Exception {
        byte[] encoded = cert.getEncoded();
        assertEquals(Arrays.asList("Non Repudiation", "Digital Signature", "Key Encipherment"), CertHelper.getKeyUsage(encoded));
        assertTrue(CertHelper.isForSignature(encoded));
        assertTrue(CertHelper.isForAuthentication(encoded));
        // The certificate has no qualified statements, so both qualified checks must be false.
        assertFalse(CertHelper.isQualified(encoded));
        assertFalse(QualifiedCertSelector.isQualified(encoded));
    }
}
