/*
 * Adds a CMS signature to a PDF using PDFBox external signing, optionally with a visible
 * text-and-image box. A caller first loads a document (or passes one to the constructor) and then
 * calls init, which builds the signature dictionary and the optional widget. Next one of the
 * signPDF overloads does an incremental save into bouts, feeds the bytes to be signed to
 * DisigonSigner, and embeds the returned DER. getSignedPDF then returns that output. The steps
 * share state through instance fields, so one instance handles one signature at a time.
 */
package com.lanvolin.disigon.sdk;

import com.lanvolin.disigon.sdk.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.spongycastle.cert.X509CertificateHolder;

public class PAdESGenerator {
    /**
     * Values for the subFilter argument of init, written into the signature dictionary as a PDF
     * name.
     */
    public static String SUBFILTER_PKCS_DETACHED = "adbe.pkcs7.detached";
    public static String SUBFILTER_ETSI_CADES = "ETSI.CAdES.detached";

    /**
     * Limits for the font auto-fit loop in init, which steps down from 16 in 0.3 increments
     * towards 5.
     */
    private static int MAX_FONT_SIZE = 16;
    private static int MIN_FONT_SIZE = 5;
    /**
     * Extra gap in points added between text lines below each line's cap height.
     */
    private static float INTERLINE = 2;

    private final int SIGNATURESIZE = 9000;

    PDDocument document;
    ByteArrayOutputStream bouts;
    ByteArrayOutputStream toSignStream;
    PDSignature signature;
    DisigonSigner signer;
    CertSelector selector;
    boolean pades;
    boolean multisignature;
    TSAClient tsaClient;
    X509CertificateHolder certificate;
    SignatureOptions signatureOptions;
    PDImageXObject signatureImage;
    /**
     * Set by init and read later by createVisualSignatureTemplate, so the template always uses the
     * size chosen by the fit loop.
     */
    private float scaledFontSize = MIN_FONT_SIZE;

    public PAdESGenerator() {
        bouts = new ByteArrayOutputStream();
        toSignStream = new ByteArrayOutputStream();
    }

    public PAdESGenerator(PDDocument document) {
        bouts = new ByteArrayOutputStream();
        toSignStream = new ByteArrayOutputStream();
        this.document = document;
    }

    /**
     * Closes and replaces any previously held document and returns the number of signature fields
     * it already contains.
     */
    public int load(byte[] pdf) throws IOException {
        IOUtils.closeQuietly(document);
        document = PDDocument.load(pdf);
        return document.getSignatureFields().size();
    }

    public int load(InputStream pdfIns) throws IOException {
        IOUtils.closeQuietly(document);
        document = PDDocument.load(pdfIns);
        return document.getSignatureFields().size();
    }

    public void init(int pageIndex, float x, float y, float width, float height, String message, String reason,
                     String name, String location, String fieldName, String subFilter, byte[] image)
            throws SignatureException, IOException {

        init(pageIndex, x, y, width, height, PDType1Font.COURIER_BOLD, message, reason, name, location, fieldName,
                subFilter, image);
    }

    /**
     * x, y, width and height are fractions (0..1) of the page crop box, with y measured from the
     * top. For example, width 0.5 on a 595-point-wide page gives a 297.5-point box.
     */
    public void init(int pageIndex, float x, float y, float width, float height, PDFont font, String message,
                     String reason, String name, String location, String fieldName, String subFilter, byte[] image)
            throws SignatureException, IOException {

        // an unsigned signature field named fieldName takes the signature, else a new field is added
        try {
            signature = findExistingSignature(document.getDocumentCatalog().getAcroForm(), fieldName);
        } catch (IllegalStateException signed) {
            signature = null;
        }
        if (signature == null)
            signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName(subFilter));
        PDRectangle pageRect = document.getPage(pageIndex).getCropBox();

        float maxWidth = width * pageRect.getWidth();
        float maxHeight = height * pageRect.getHeight();
        // Message and name are measured as one string with no separator; if either is null, Java
        // concatenation measures the literal text "null" in its place.
        String largestText = message + name;
        float availableWidthForText = maxWidth;

        // With an image, the text may use only the right half of the box, because the image is
        // given the left half.
        if (image != null) {
            signatureImage = PDImageXObject.createFromByteArray(document, image, "image");
            availableWidthForText = maxWidth / 2;
        }

        // reduce font
        scaledFontSize = MAX_FONT_SIZE;

        // Rough fit: total text width is compared with the box width times the number of rows that
        // fit. Each row takes the cap height plus 1.1 times the font size. Example: height 60,
        // size 16, cap height 700 gives a row of 11.2+17.6=28.8, so 2 rows. The size shrinks until
        // the text fits or the size reaches the minimum.
        float fontHeight = (font.getFontDescriptor().getCapHeight() / 1000) * scaledFontSize;
        float textWidth = (font.getStringWidth(largestText) / 1000) * scaledFontSize;
        int availableRows = (int) Math.floor(maxHeight / (fontHeight + scaledFontSize * 1.1f));
        while (scaledFontSize > MIN_FONT_SIZE && textWidth > availableWidthForText * availableRows) {
            scaledFontSize -= 0.3f;
            textWidth = (font.getStringWidth(largestText) / 1000) * scaledFontSize;
            fontHeight = (font.getFontDescriptor().getCapHeight() / 1000) * scaledFontSize;
            availableRows = (int) Math.floor(maxHeight / (fontHeight + scaledFontSize * 1.1f));
        }
        // The 0.3 steps can go just under the minimum (16-37*0.3=4.9), so the size is clamped back
        // to 5.
        if (scaledFontSize < MIN_FONT_SIZE)
            scaledFontSize = MIN_FONT_SIZE;

        if (name != null)
            signature.setName(name);
        if (location != null)
            signature.setLocation(location);
        if (reason != null)
            signature.setReason(reason);
        // the signing date, needed for valid signature
        signature.setSignDate(Calendar.getInstance());

        // A zero width or height produces an invisible signature, with no widget and no
        // signatureOptions.
        if (width * height != 0) {
            // create signature rectangle
            // we need it to reserve the signature space in the document
            Rectangle rect = new Rectangle();
            // Rectangle stores ints, so fractional points are truncated. Coordinates are still
            // top-left based here and are flipped by createSignatureRectangle.
            rect.setX((int) (x * pageRect.getWidth()));
            rect.setY((int) (y * pageRect.getHeight()));
            rect.setWidth((int) maxWidth);
            rect.setHeight((int) (height * pageRect.getHeight()));
            PDRectangle rectangle = createSignatureRectangle(document, rect, pageIndex);

            // make options for signature external sign
            signatureOptions = new SignatureOptions();

            // get visual signature stream
            signatureOptions.setVisualSignature(createVisualSignatureTemplate(document, pageIndex, rectangle, font,
                    message, name, location, reason, image));
            signatureOptions.setPage(pageIndex);

            // register signature dictionary and sign interface
            document.addSignature(signature, null, signatureOptions);
        } else {
            // register signature dictionary and sign interface
            document.addSignature(signature, (SignatureInterface) null);
        }
    }

    public byte[] getSignedPDF() {
        return bouts.toByteArray();
    }

    private byte[] sign(InputStream is) throws SignatureException {
        try {
            // The stream holds the PDF byte ranges that PDFBox exposes for signing. It is copied
            // fully into memory before being passed to the signer.
            toSignStream = new ByteArrayOutputStream();
            FileUtil.copy(is, toSignStream);
            byte[] toSign = toSignStream.toByteArray();
            P7MDocument sigDoc;
            // A non-null selector takes priority; each signPDF overload clears the field the other
            // one uses, so exactly one branch applies.
            if (selector != null) {
                sigDoc = signer.sign(toSign, selector, pades, true, multisignature, tsaClient);
            } else {
                sigDoc = signer.sign(toSign, certificate, pades, true, multisignature, tsaClient);
            }

            return sigDoc.toDER();
        } catch (Exception e) {
            e.printStackTrace();
            // Every signer failure is wrapped in one SignatureException that keeps the original
            // message.
            throw new SignatureException(SignatureException.ERROR_HASH_SIGNATURE_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Sign the pdf
     *
     * @param signer
     * @return byte[] with signed pdf
     * @throws SignatureException
     * @throws IOException
     */
    public byte[] signPDF(DisigonSigner signer, CertSelector selector, boolean pades, boolean multisignature,
                          TSAClient tsaClient) throws SignatureException, IOException {
        // Setting certificate to null makes sign() use the selector branch; the fields persist
        // until the next signPDF call.
        this.signer = signer;
        this.selector = selector;
        this.pades = pades;
        this.multisignature = multisignature;
        this.tsaClient = tsaClient;
        this.certificate = null;
        return sign();
    }

    private byte[] sign() throws IOException, SignatureException {
        bouts = new ByteArrayOutputStream();
        // Order matters here. The incremental save reserves the signature placeholder, getContent
        // yields the bytes to sign, and setSignature fills the placeholder and completes the
        // output in bouts.
        try {
            ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(bouts);
            // invoke external signature service
            byte[] cmsSignature = sign(externalSigning.getContent());

            // set signature bytes received from the service
            externalSigning.setSignature(cmsSignature);
        } finally {
            // release the visual signature template
            IOUtils.closeQuietly(signatureOptions);
        }

        return bouts.toByteArray();
    }

    /**
     * Sign the pdf
     *
     * @param signer
     * @return byte[] with signed pdf
     * @throws SignatureException
     * @throws IOException
     */
    public byte[] signPDF(DisigonSigner signer, X509CertificateHolder certificate, boolean pades,
                          boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
        this.signer = signer;
        this.selector = null;
        this.pades = pades;
        this.multisignature = multisignature;
        this.tsaClient = tsaClient;
        // Setting selector to null makes sign() use this fixed certificate.
        this.certificate = certificate;
        return sign();
    }

    /**
     * Create the PDRectangle object to use as signature rectangle.
     *
     * @param doc       Any PDDocument object
     * @param humanRect A rectangle object with coordinates from top left corner.
     * @return a PDRectangle object.
     */
    private PDRectangle createSignatureRectangle(PDDocument doc, Rectangle humanRect, int pageIndex) {
        float x = humanRect.getX();
        float y = humanRect.getY();
        float width = humanRect.getWidth();
        float height = humanRect.getHeight();
        PDPage page = doc.getPage(pageIndex);
        PDRectangle pageRect = page.getCropBox();
        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX(x);
        rect.setUpperRightX(x + width);
        // Converts from a top-left origin to the PDF bottom-left origin using the crop box height.
        // Example: page height 842, y 100, height 50 gives lower-left y 692 and upper-right y 742.
        rect.setLowerLeftY(pageRect.getHeight() - y - height);
        rect.setUpperRightY(pageRect.getHeight() - y);
        return rect;
    }

    /**
     * Create a template PDF document with empty signature and return it as a stream.
     *
     * @param srcDoc The document to sign.
     * @param rect   The signature rectangle
     * @return A stream with the created file.
     * @throws IOException
     */
    private InputStream createVisualSignatureTemplate(PDDocument srcDoc, int pageNum, PDRectangle rect, PDFont font,
                                                      String message, String name, String location, String reason, byte[] image)
            throws IOException {
        // Builds a one-page PDF with the same media box as the target page, holding an AcroForm
        // with one signature field. Its widget carries the appearance that PDFBox takes over as
        // the visible signature.
        try (PDDocument doc = new PDDocument()) {

            PDPage page = new PDPage(srcDoc.getPage(pageNum).getMediaBox());

            doc.addPage(page);

            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);

            PDSignatureField signatureField = new PDSignatureField(acroForm);
            final PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            List<PDField> acroFormFields = acroForm.getFields();
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroFormFields.add(signatureField);

            widget.setRectangle(rect);

            PDStream stream = new PDStream(doc);
            PDFormXObject form = new PDFormXObject(stream);
            PDResources res = new PDResources();
            form.setResources(res);
            form.setFormType(1);
            // The bounding box starts at 0,0, so all drawing below uses coordinates relative to
            // the widget, not to the page.
            PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
            float height = bbox.getHeight();
            float width = bbox.getWidth();
            form.setBBox(bbox);
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSStream());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);

            try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {


                float fontSize = scaledFontSize;
                float xoffset = 1;

                cs.saveGraphicsState();

                // show background image, scaled to fit the left half of the box
                if (image != null) {
                    PDImageXObject img = signatureImage;
                    // The image is scaled by the smaller factor so it fits both the full height
                    // and half the width without distortion, and is drawn against the top edge.
                    // Example: a 200x60 box and a 100x100 image give scaleY 0.6 and scaleX 1.0.
                    // The scale is therefore 0.6, the image is drawn at 60x60, and xoffset becomes
                    // 61.
                    float scaleY = height / img.getHeight();
                    float scaleX = (width / 2) / img.getWidth();
                    float scale = scaleY > scaleX ? scaleX : scaleY;
                    cs.drawImage(img, 0, height - img.getHeight() * scale, img.getWidth() * scale,
                            img.getHeight() * scale);
                    xoffset = img.getWidth() * scale + 1;
                    cs.restoreGraphicsState();
                }

                cs.beginText();
                cs.setFont(font, fontSize);
                cs.setNonStrokingColor(0);
                float fontHeight = (font.getFontDescriptor().getCapHeight() / 1000) * fontSize;
                // The first baseline sits one cap height below the top, and text starts just right
                // of the image, or 1 point in when there is none.
                cs.newLineAtOffset(xoffset, height - fontHeight);
                float lineLength = rect.getWidth() - xoffset;
                // show text
                if (message != null) {
                    StringBuilder sb = new StringBuilder();
                    // Greedy word wrap on single spaces. A word is appended while the current line
                    // plus that word measures under lineLength; otherwise the line is flushed and
                    // the word starts a new one. Each line moves down by cap height plus
                    // INTERLINE.
                    String[] messagePart = message.split(" ");
                    for (int i = 0; i < messagePart.length; i++) {
                        float textWidth = (font.getStringWidth(sb.toString() + messagePart[i]) / 1000) * fontSize;
                        if (textWidth < lineLength) {
                            sb.append(messagePart[i] + " ");
                        } else {
                            cs.showText(sb.toString());
                            cs.newLineAtOffset(0, -fontHeight - INTERLINE);
                            sb = new StringBuilder();
                            sb.append(messagePart[i] + " ");
                        }
                    }
                    if (sb.length() > 0) {
                        cs.showText(sb.toString());
                        cs.newLineAtOffset(0, -fontHeight - INTERLINE);
                    }
                }

                if (name != null) {
                    // The name is written on its own line after the message, without wrapping.
                    cs.showText(name);
                    cs.newLineAtOffset(0, -fontHeight - INTERLINE);
                }

                cs.endText();
            }

            // no need to set annotations and /P entry
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The template is serialized to memory before the try block closes the temporary
            // document, so the returned stream stays readable.
            doc.save(baos);
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    private PDSignature findExistingSignature(PDAcroForm acroForm, String sigFieldName) {
        PDSignature signature = null;
        PDSignatureField signatureField;
        if (acroForm != null) {
            // Returns null when there is no form or no field with that name. For an unsigned field
            // it attaches a new empty signature dictionary as the field value. A field that is
            // already signed throws IllegalStateException.
            signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
            if (signatureField != null) {
                // retrieve signature dictionary
                signature = signatureField.getSignature();
                if (signature == null) {
                    signature = new PDSignature();
                    signatureField.getCOSObject().setItem(COSName.V, signature);
                } else {
                    throw new IllegalStateException("The signature field " + sigFieldName + " is already signed.");
                }
            }
        }
        return signature;
    }

    /**
     * Signature rectangle.
     */
    public static class Rectangle {
        /**
         * Values are whole points with the origin at the page's top-left corner;
         * createSignatureRectangle converts them to PDF coordinates.
         */
        int x;
        int y;
        int width;
        int height;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
