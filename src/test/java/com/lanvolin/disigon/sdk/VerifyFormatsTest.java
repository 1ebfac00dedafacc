/*
 * Checks that VerifySignatureHelper.verify recognises each signature container from its bytes
 * alone and reports the expected content type, signer, hash, revocation status and time-stamp. A
 * @BeforeClass step signs DATA once on the token and time-stamps that signature, and the CAdES,
 * TST, TSD and M7M inputs are all built from those two shared values. The XAdES tests instead sign
 * fresh XML each time.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.cmp.PKIStatusInfo;
import org.spongycastle.asn1.tsp.TimeStampResp;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;

import standin.StandInCA;
import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;
import xades4j.providers.impl.HttpTsaConfiguration;

/**
 * VerifySignatureHelper.verify on each format: XAdES-BES and XAdES-T, P7M as DER, Base64 and PEM,
 * TST, TSD and M7M.
 */
public class VerifyFormatsTest {

    private static final byte[] DATA = "Verified in every format".getBytes(StandardCharsets.UTF_8);
    private static StandInCA ca;
    private static byte[] p7m;
    private static TimeStampToken token;

    @BeforeClass
    public static void sign() throws Exception {
        ca = StandIn.ca();
        P11Signer signer = StandIn.signer();
        p7m = signer.sign(DATA, new QualifiedCertSelector()).toDER();
        signer.close();
        // Time-stamps the encoded signature at the CA's TSA; this one token serves the TST, TSD
        // and M7M tests.
        token = new TSAClient(ca.tsaUrl()).getTimeStampToken(p7m);
    }

    private static byte[] xades(boolean timestamp) throws Exception {
        return xades(timestamp, "<order><item>1</item></order>".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] xades(boolean timestamp, byte[] xml) throws Exception {
        KeyStore token = KeyStore.getInstance("PKCS12");
        try (InputStream ins = new FileInputStream(ca.tokenFile)) {
            token.load(ins, StandIn.PIN.toCharArray());
        }
        // Finds the key entry by its certificate, so the test doesn't depend on the alias names
        // the token was written with.
        String alias = token.getCertificateAlias(ca.qualifiedSigner);
        // The key is read from the PKCS#12 file directly rather than through P11Signer, because
        // DirectKeyingDataProvider takes a PrivateKey object.
        KeyingDataProvider keys = new DirectKeyingDataProvider(ca.qualifiedSigner, (PrivateKey) token.getKey(alias, StandIn.PIN.toCharArray()));
        XadesSigningProfile profile = timestamp
                ? new XadesTSigningProfile(keys).with(new HttpTsaConfiguration(ca.tsaUrl())) : new XadesBesSigningProfile(keys);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // XML signature elements are found and checked by namespace, which a parser that is not
        // namespace-aware would not record.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // The empty URI covers the whole document, and the enveloped-signature transform leaves
        // out the signature element that holds it. The signature goes under the root, so signing
        // an already signed document adds a second signature covering the first.
        profile.newSigner().sign(new SignedDataObjects(new DataObjectReference("").withTransform(new EnvelopedSignatureTransform())),
                doc.getDocumentElement());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Verifies at the current time, checks the detected type and the number of entries, and
     * returns the first entry.
     */
    private static VerificationInfo verifyOne(byte[] content, String contentType, int count) {
        VerificationResult result = new VerifySignatureHelper().verify(content);
        assertEquals(contentType, result.getContentType());
        List<VerificationInfo> infos = result.getVerificationInfoList();
        assertEquals(count, infos.size());
        return infos.get(0);
    }

    private static void assertSignedByQualifiedSigner(VerificationInfo vi) {
        assertTrue(vi.getSubject().contains("CN=Qualified Signer"));
        assertTrue(vi.isSignatureVerified());
        assertTrue(vi.isCertificateChainVerified());
        assertEquals("SHA256", vi.getHashType());
        assertEquals(P7MDocument.REVOCATION_STATUS_GOOD, vi.getRevocationStatus());
    }

    private static void assertTimestampByTsa(VerificationInfo tsvi, String type) {
        assertTrue(tsvi instanceof TimestampVerificationInfo);
        // The type names where the token came from: TST for a bare token and for the one inside
        // XAdES-T, TSD and M7M for those envelopes.
        assertEquals(type, ((TimestampVerificationInfo) tsvi).getTimestampType());
        assertTrue(tsvi.getSubject().contains("CN=Stand-in TSA"));
        assertTrue(tsvi.isSignatureVerified());
    }

    @Test
    public void xadesBes() throws Exception {
        VerificationInfo vi = verifyOne(xades(false), "application/xml", 1);
        assertSignedByQualifiedSigner(vi);
        assertEquals("XAdES-BES", vi.getSignatureType());
        // The signing time, in milliseconds, is expected within a minute of now.
        assertTrue(Math.abs(vi.getSigningTime() - System.currentTimeMillis()) < 60000);
        assertNull(vi.getTimestamp());
    }

    @Test
    public void xadesT() throws Exception {
        byte[] xml = xades(true);
        XAdESVerifier verifier = new XAdESVerifier();
        verifier.load(new ByteArrayInputStream(xml));
        assertEquals(1, verifier.getSignatureCount());
        assertTrue(verifier.hasTimestampToken(0));
        VerificationInfo vi = verifyOne(xml, "application/xml", 1);
        assertSignedByQualifiedSigner(vi);
        assertEquals("XAdES-T", vi.getSignatureType());
        assertTimestampByTsa(vi.getTimestamp(), "TST");
        // A time-stamped signature is expected to be verified at the token's generation time, not
        // at the time of the call.
        assertEquals(verifier.getTimestampToken(0).getTimeStampInfo().getGenTime(), vi.getVerificationDate());
    }

    @Test
    public void aSignatureAfterATimeStampedOneIsVerifiedAtTheCallersDate() throws Exception {
        // The current time cut to whole seconds plus 500 ms, e.g. 1700000007734 becomes
        // 1700000007500, an exact value to compare against.
        Date date = new Date(System.currentTimeMillis() / 1000 * 1000 + 500);
        // An XAdES-T document signed again without a time-stamp; the outer signature, second in
        // the list, has no time-stamp of its own, so it is expected to be verified at the date
        // passed in.
        byte[] xml = xades(false, xades(true));
        List<VerificationInfo> infos = new VerifySignatureHelper().verify(xml, date).getVerificationInfoList();
        assertEquals(2, infos.size());
        assertEquals(date, infos.get(1).getVerificationDate());
        assertTrue(infos.get(1).isSignatureVerified());
    }

    @Test
    public void p7mAsDerBase64AndPem() {
        String base64 = Base64.toBase64String(p7m);
        // Lines of 64 characters with CRLF: 100 characters give one full line, then the last 36
        // and the footer. A multiple of 64, such as 128, leaves an empty line before the footer,
        // which verify must accept.
        String pem = "-----BEGIN PKCS7-----\r\n" + base64.replaceAll("(.{64})", "$1\r\n") + "\r\n-----END PKCS7-----\r\n";
        // The same signature as raw DER, bare Base64 text and PEM must each be detected as PKCS#7
        // and give the same result.
        for (byte[] form : new byte[][] {p7m, base64.getBytes(StandardCharsets.US_ASCII), pem.getBytes(StandardCharsets.US_ASCII)}) {
            VerificationInfo vi = verifyOne(form, "application/pkcs7-mime", 1);
            assertSignedByQualifiedSigner(vi);
            assertEquals("CAdES", vi.getSignatureType());
            assertTrue(vi.getInnerSignatures().isEmpty());
        }
    }

    @Test
    public void tst() throws Exception {
        VerificationInfo tsvi = verifyOne(token.getEncoded(), "application/tst", 1);
        assertTimestampByTsa(tsvi, "TST");
        assertEquals(token.getTimeStampInfo().getGenTime().getTime(), ((TimestampVerificationInfo) tsvi).getTime());
    }

    @Test
    public void tsd() throws Exception {
        // A TimeStampedData envelope with the p7m as content and the shared token as evidence; the
        // time-stamp entry is expected first, then the signature verified at the token's time.
        byte[] tsd = new CMSTimeStampedDataGenerator().generate(token, p7m).getEncoded();
        VerificationResult result = new VerifySignatureHelper().verify(tsd);
        assertEquals("application/tsd", result.getContentType());
        assertEquals(2, result.getVerificationInfoList().size());
        assertTimestampByTsa(result.getVerificationInfoList().get(0), "TSD");
        assertSignedByQualifiedSigner(result.getVerificationInfoList().get(1));
        assertEquals(token.getTimeStampInfo().getGenTime(), result.getVerificationInfoList().get(1).getVerificationDate());
    }

    @Test
    public void m7m() throws Exception {
        // Wraps the token in a granted time-stamp response, the .tsr part of the M7M.
        byte[] tsr = new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), token.toCMSSignedData().toASN1Structure()).getEncoded();
        String m7m = "Mime-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"M7M-boundary\"\r\n\r\n"
                + "--M7M-boundary\r\nContent-Type: application/pkcs7-mime; smime-type=signed-data; name=\"doc.p7m\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.toBase64String(p7m) + "\r\n"
                + "--M7M-boundary\r\nContent-Type: application/timestamp-reply; name=\"doc.tsr\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.toBase64String(tsr) + "\r\n--M7M-boundary--\r\n";
        byte[] bytes = m7m.getBytes(StandardCharsets.ISO_8859_1);

        M7MDocument doc = new M7MDocument();
        assertEquals(0, doc.load(bytes));
        // Compares the DER re-encoding, so getP7M may give the signed data in any form P7MDocument
        // can parse.
        assertArrayEquals(p7m, P7MDocument.fromByteArray(doc.getP7M()).toDER());
        assertArrayEquals(tsr, doc.getTSR());
        assertEquals(token.getTimeStampInfo().getGenTime(), doc.getTimestamp());

        VerificationResult result = new VerifySignatureHelper().verify(bytes);
        assertEquals("application/m7m", result.getContentType());
        assertEquals(2, result.getVerificationInfoList().size());
        assertSignedByQualifiedSigner(result.getVerificationInfoList().get(0));
        assertTimestampByTsa(result.getVerificationInfoList().get(1), "M7M");

        // Renaming the parameter leaves the multipart with no boundary, so its parts can't be
        // split; an empty list is expected rather than an exception.
        VerificationResult noBoundary = new VerifySignatureHelper().verify(m7m.replace("boundary=", "b=").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(noBoundary.getVerificationInfoList().isEmpty());
    }
}
