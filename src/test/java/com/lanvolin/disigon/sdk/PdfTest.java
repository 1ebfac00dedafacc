/*
 * Signs a blank one-page PDF twice and checks how PAdESVerifier, VerifySignatureHelper and
 * SignatureVerifier read the signatures back. The first signature is invisible CAdES with a
 * time-stamp. The second is a visible PKCS#7 detached signature with an image. The twice-signed
 * bytes are built once in @BeforeClass and shared read-only by the tests. The last two tests sign
 * their own documents with a fresh signer from StandIn.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;

import standin.StandInCA;

/**
 * Signing a PDF twice (invisibly, then visibly) and reading its signatures back.
 */
public class PdfTest {

    private static StandInCA ca;
    private static byte[] signedTwice;

    @BeforeClass
    public static void signPdfTwice() throws Exception {
        // Starting the CA also puts its certificate into CACertStore, which the chain checks below
        // rely on.
        ca = StandIn.ca();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A 40×30 PNG; a new TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);

        P11Signer signer = StandIn.signer();
        PAdESGenerator first = new PAdESGenerator();
        // The assertions expect load to return how many signatures the PDF already holds: 0 here
        // and 1 for the second pass.
        assertEquals(0, first.load(pdf.toByteArray()));
        // An all-zero box and null text give the invisible first signature.
        first.init(0, 0, 0, 0, 0, null, "Approval", "Invisible", "Rome", "Signature1", PAdESGenerator.SUBFILTER_ETSI_CADES, null);
        byte[] signedOnce = first.signPDF(signer, new QualifiedCertSelector(), true, false, new TSAClient(ca.tsaUrl()));
        // PDF dates have whole seconds: the second signature is made in a later one
        Thread.sleep(1100);
        PAdESGenerator second = new PAdESGenerator();
        assertEquals(1, second.load(signedOnce));
        second.init(0, 0.1f, 0.7f, 0.5f, 0.1f, "Signed visibly with an image", "Review", "Visible", "Milan", "Signature2",
                PAdESGenerator.SUBFILTER_PKCS_DETACHED, image.toByteArray());
        // This time the certificate is named directly instead of chosen by a selector, and no TSA
        // is used.
        signedTwice = second.signPDF(signer, new X509CertificateHolder(ca.qualifiedSigner.getEncoded()), false, false, null);
        // getSignedPDF must return the same bytes that signPDF returned.
        assertArrayEquals(signedTwice, second.getSignedPDF());
        signer.close();
    }

    @Test
    public void readsBothSignaturesAsP7M() throws Exception {
        PAdESVerifier verifier = new PAdESVerifier();
        // Signatures are indexed in signing order, so index 0 is the time-stamped CAdES one.
        assertEquals(2, verifier.load(signedTwice));
        assertEquals(PAdESGenerator.SUBFILTER_ETSI_CADES, verifier.getSubFilter(0));
        assertEquals(PAdESGenerator.SUBFILTER_PKCS_DETACHED, verifier.getSubFilter(1));
        assertTrue(verifier.getSigningTime(0).before(verifier.getSigningTime(1)));
        assertFalse(verifier.isLTV());
        for (int i = 0; i < 2; i++) {
            P7MDocument p7m = verifier.getSignature(i);
            // The P7M read back from a PDF signature is not detached, because the verifier
            // supplies the signed bytes as content.
            assertFalse(p7m.isDetached());
            assertEquals(ca.qualifiedSigner, p7m.getSignerInfo(0).getSignerCertificate());
            assertEquals(P7MDocument.VERIFIED_SIGNATURE, p7m.verify() & P7MDocument.VERIFIED_SIGNATURE);
        }
        // Only the first signature was made with a TSA.
        assertTrue(verifier.getSignature(0).getSignerInfo(0).hasTimeStampToken());
        verifier.close();
    }

    @Test
    public void readsTheSignaturesOfAnOpenDocumentWithAnEmptyField() throws Exception {
        // An empty, unsigned signature field is added to the open document; load must still count
        // only the two real signatures.
        try (PDDocument doc = PDDocument.load(signedTwice)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            form.getFields().add(new PDSignatureField(form));
            PAdESVerifier verifier = new PAdESVerifier();
            assertEquals(2, verifier.load(doc));
            for (int i = 0; i < 2; i++)
                assertEquals(P7MDocument.VERIFIED_SIGNATURE, verifier.getSignature(i).verify() & P7MDocument.VERIFIED_SIGNATURE);
            // getSignatureInfo(0) lists both signatures with their locations, in signing order.
            List<PAdESVerifier.PDFSignatureInfo> infos = verifier.getSignatureInfo(0);
            assertEquals(2, infos.size());
            assertEquals("Rome", infos.get(0).location);
            assertEquals("Milan", infos.get(1).location);
        }
    }

    @Test
    public void verifySignatureHelperNestsTheSignaturesByTime() throws Exception {
        // The helper nests by time: the later PKCS#7 signature is outer and the earlier
        // time-stamped PAdES one is its inner signature. The innermost has a null inner list
        // rather than an empty one.
        VerificationResult result = new VerifySignatureHelper().verify(signedTwice);
        assertEquals("application/pdf", result.getContentType());
        List<VerificationInfo> outer = result.getVerificationInfoList();
        assertEquals(1, outer.size());
        assertEquals("PDF PKCS#7", outer.get(0).getSignatureType());
        assertTrue(outer.get(0).isSignatureVerified());
        VerificationInfo inner = outer.get(0).getInnerSignatures().get(0);
        assertEquals("PAdES", inner.getSignatureType());
        assertTrue(inner.isSignatureVerified());
        assertTrue(inner.isCertificateChainVerified());
        assertNotNull(inner.getTimestamp());
        assertNull(inner.getInnerSignatures());
    }

    @Test
    public void signsIntoTheEmptySignatureFieldOfThatName() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            field.setPartialName("Approval");
            // The widget must be tied to the page and listed in its annotations for the field to
            // sit on that page.
            field.getWidgets().get(0).setPage(page);
            page.getAnnotations().add(field.getWidgets().get(0));
            form.getFields().add(field);
            doc.save(pdf);
        }
        PAdESGenerator generator = new PAdESGenerator();
        assertEquals(1, generator.load(pdf.toByteArray()));
        generator.init(0, 0.1f, 0.1f, 0.5f, 0.1f, "Approved", "Approval", "Visible", "Rome", "Approval",
                PAdESGenerator.SUBFILTER_ETSI_CADES, null);
        P11Signer signer = StandIn.signer();
        byte[] signed = generator.signPDF(signer, new QualifiedCertSelector(), true, false, null);
        signer.close();
        try (PDDocument doc = PDDocument.load(signed)) {
            List<PDSignatureField> fields = doc.getSignatureFields();
            assertEquals(1, fields.size());
            assertEquals("Approval", fields.get(0).getPartialName());
            assertNotNull(fields.get(0).getSignature());
        }
        PAdESVerifier verifier = new PAdESVerifier();
        assertEquals(1, verifier.load(signed));
        assertEquals(P7MDocument.VERIFIED_SIGNATURE, verifier.getSignature(0).verify() & P7MDocument.VERIFIED_SIGNATURE);
        verifier.close();
    }

    @Test
    public void signatureVerifierListsAP7MWrappingTheSignedPdf() throws Exception {
        P11Signer signer = StandIn.signer();
        // Wrapping the twice-signed PDF in a P7M gives three signatures: the P7M's own and the
        // PDF's two. The time-stamp found overall is not on signature 0.
        byte[] wrapper = signer.sign(signedTwice, new QualifiedCertSelector()).toDER();
        signer.close();
        SignatureVerifier verifier = SignatureVerifier.createSignatureVerifier(wrapper);
        assertEquals(3, verifier.getNumberOfSignatures());
        for (int i = 0; i < 3; i++)
            assertEquals(P7MDocument.VERIFIED_SIGNATURE, verifier.verifySignature(i).getVerificationBitmask() & P7MDocument.VERIFIED_SIGNATURE);
        assertTrue(verifier.hasTimeStamp());
        assertFalse(verifier.hasTimeStamp(0));
        assertFalse(verifier.hasCounterSignature());
    }
}
