/*
 * Reads the signatures in a PDF through PDFBox. A load call parses or takes the document and
 * caches both its signature dictionaries and the raw bytes. Every other method then reads that
 * cached state by signature index, so a load must come first and close last. getSignature rebuilds
 * each signature's CMS together with the byte ranges it covers, taken from the cached bytes. isLTV
 * checks the catalog's /DSS entry, and getSignatureInfo walks the AcroForm signature fields for
 * page, rectangle, reason, location and name.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Lettura e verifica delle firme contenute in un documento PDF
 */
public class PAdESVerifier 
{
    /**
     * Package-visible; set by either load method and released by close.
     */
    PDDocument document;
    /**
     * Signature dictionaries in the order PDFBox returns them; every index parameter points into
     * this list, so an index outside 0..size-1 makes List.get throw IndexOutOfBoundsException.
     */
    private List<PDSignature> signatures;
    /**
     * The bytes that getSignature reads the signed ranges from.
     */
    private byte[] pdf;
    
    /**
     * Parses the bytes and returns the signature count, e.g. 2 for a PDF signed twice; any state
     * from an earlier load is replaced.
     */
    public int load(byte[] pdf) throws IOException
    {
        this.pdf = pdf;
        document = PDDocument.load(pdf);
        signatures = document.getSignatureDictionaries();
        return signatures.size();
    }
    
    /**
     * The document is saved incrementally to get bytes for getSignedContent: the bytes it was
     * loaded from come first, unchanged, so the signed ranges still point at them.
     */
    public int load(PDDocument pdf) throws IOException
    {
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        pdf.saveIncremental(bouts);
        this.pdf = bouts.toByteArray();
        document = pdf;
        signatures = document.getSignatureDictionaries();
        return signatures.size();
    }
    
    /**
     * Throws NullPointerException until a load call has run.
     */
    public int getNumberOfSignatures()
    {
        return signatures.size();
    }
    
    /**
     * The /SubFilter name, such as ETSI.CAdES.detached or adbe.pkcs7.detached, tells how the
     * /Contents bytes are encoded.
     */
    public String getSubFilter(int index)
    {
        PDSignature signature = signatures.get(index);
        return signature.getSubFilter();
    }
    
    /**
     * Parses the /Contents CMS and hands the bytes covered by /ByteRange to
     * SignatureGeneratorEx.setContent. Its DER output is then parsed again, so the returned
     * P7MDocument holds both the signature and the PDF bytes it covers.
     */
    public P7MDocument getSignature(int index) throws SignatureException
    {
        PDSignature sig = signatures.get(index);
        COSDictionary sigDict = sig.getCOSObject();
        // The cast expects /Contents to be a string; any other object type throws
        // ClassCastException.
        COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
        byte[] content = contents.getBytes();
        P7MDocument signedDoc = P7MDocument.fromByteArray(content);
        try
        {
            // Reads the /ByteRange segments of pdf, that is the file without the /Contents hole.
            byte[] signedContent = sig.getSignedContent(pdf);
            SignatureGeneratorEx gen = new SignatureGeneratorEx(signedDoc);
            
            gen.setContent(signedContent);
            return P7MDocument.fromByteArray(gen.toDER());
            
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // Any I/O failure while reading the ranges or re-encoding is reported only as
            // ERROR_INVALID_CMS.
            throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
        }
    }
    
    /**
     * True only when the catalog has a /DSS dictionary holding a /VRI dictionary, a /Certs array
     * and at least one of /OCSPs or /CRLs; e.g. a DSS with VRI and Certs but neither OCSPs nor
     * CRLs gives false.
     */
    public boolean isLTV() throws IOException
    {
        PDDocumentCatalog docCatalog = document.getDocumentCatalog();
        COSDictionary catalog = docCatalog.getCOSObject();
        // A /DSS entry that exists but is not a dictionary throws IOException instead of giving
        // false.
        COSDictionary dss = getDictionaryEntry(COSDictionary.class, catalog, "DSS");
        
        if(dss == null) return false;
        COSDictionary vriBase = getDictionaryEntry(COSDictionary.class,
            dss, "VRI");
        COSArray ocsps = getDictionaryEntry(COSArray.class, dss, "OCSPs");
        COSArray crls = getDictionaryEntry(COSArray.class, dss, "CRLs");
        COSArray certs = getDictionaryEntry(COSArray.class, dss, "Certs");
        
        if(vriBase      != null && 
           (ocsps != null | crls != null) &&
           certs   != null    )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the entry cast to clazz, or null when it is absent, and throws IOException when it
     * is present with another type; getDictionaryObject resolves indirect references before the
     * type check.
     */
    private static <T extends COSBase & COSUpdateInfo> T getDictionaryEntry(Class<T> clazz, COSDictionary parent, String name) throws IOException
    {
        T result = null;
        COSBase element = parent.getDictionaryObject(name);
        if (element != null && clazz.isInstance(element))
        {
            result = clazz.cast(element);
        }
        else if (element != null)
        {
            throw new IOException("Element " + name + " from dictionary is not of type " + clazz.getCanonicalName());
        }
        return result;
    }
    
    /**
     * Converts the Calendar from the signature's /M entry to a Date.
     */
    public Date getSigningTime(int index)
    {
        PDSignature sig = signatures.get(index);
        // null when the signature has no /M date
        Calendar signDate = sig.getSignDate();
        return signDate == null ? null : signDate.getTime();
    }
    
    /**
     * Builds one entry per AcroForm signature field that holds a signature, in the order
     * acroForm.getFields() returns them.
     */
    List<PDFSignatureInfo> getSignatureInfo(int index)
    {
        List<PDFSignatureInfo> signatureInfos = new ArrayList<PDFSignatureInfo>();
        PDPageTree pageTree = document.getPages();
        PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
        for(PDField field : acroForm.getFields())
        {
            // an unsigned signature field has no signature to describe
            if(field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null)
            {
                PDFSignatureInfo siginfo = new PDFSignatureInfo();
                PDSignatureField sigField = (PDSignatureField) field;
                
                for(PDAnnotationWidget widget: sigField.getWidgets())
                {
                    PDPage page = widget.getPage();
                    if(page != null)
                    {
                        // pageIndex is 1-based. With several widgets the last one that has a page
                        // wins, and a field whose widgets have no page keeps pageIndex 0 and rect
                        // null.
                        siginfo.pageIndex = pageTree.indexOf(page)+1;
                        siginfo.rect = widget.getRectangle();
                    }
                }
                siginfo.location = sigField.getSignature().getLocation();
                siginfo.reason = sigField.getSignature().getReason();
                siginfo.name = sigField.getSignature().getName();
                signatureInfos.add(siginfo);
            }
        }
        
        return signatureInfos;
    }
    
    /**
     * An IOException from closing is printed and swallowed, so callers never see it.
     */
    public void close()
    {
        try {
            document.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Plain data holder filled by getSignatureInfo.
     */
    public static class PDFSignatureInfo
    {
        public PDRectangle rect;
        public int pageIndex;
        public byte[] image;
        public String reason;
        public String location;
        public String name;
    }
}
