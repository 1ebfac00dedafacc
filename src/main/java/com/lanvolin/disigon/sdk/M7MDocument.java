package com.lanvolin.disigon.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Class representing an M7M document.
 *
 */
public class M7MDocument {

    /**
     * Both buffers are appended to by load, so loading twice on one instance concatenates the
     * data.
     */
    ByteArrayOutputStream p7m = new ByteArrayOutputStream();
    ByteArrayOutputStream tsr = new ByteArrayOutputStream();


    /**
     * Loads the M7M document from a byte array of the content.
     *
     * @param m7m A byte array containing the M7M file content
     * @return 0 if the M7M has been loaded successfully, < 0 otherwise.
     */
    public int load(byte[] m7m) {
        String sm7m;
        try {
            sm7m = new String(m7m,"ISO8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }

        int begin1, end1, begin2, end2;

        // The offset +10 used below is the length of the text boundary=" .
        begin1 = sm7m.indexOf("boundary=\"",0);
        if(begin1 < 0) return -1;

        end1 = sm7m.indexOf("\"", begin1+10);
        if(end1 == -1) return -1;

        // MIME part delimiters are the boundary value prefixed with two dashes.
        String boundary = "--";
        boundary += sm7m.substring(begin1+10, end1);

        begin1 = sm7m.indexOf(boundary, end1);
        if(begin1 == -1) return -1;
        begin1 += boundary.length();

        end1 = sm7m.indexOf(boundary, begin1);
        if(end1 == -1) return -1;

        String firstPart = sm7m.substring(begin1, end1);

        begin2 = sm7m.indexOf(boundary, end1);
        if(begin2 == -1) return -1;
        begin2 += boundary.length();

        // Searching from one boundary length past begin2 skips any delimiter found immediately at
        // the start of the part.
        end2 = sm7m.indexOf(boundary, begin2 + boundary.length());
        if(end2 == -1) return -1;

        String secondPart = sm7m.substring(begin2, end2);

        String toFind;
        int begin;

        // Part headers end at the first blank line; the body begins after it. Offsets are in
        // chars, which match bytes one to one under ISO8859-1.
        toFind = "\r\n\r\n";
        begin = firstPart.indexOf(toFind,0);
        if(begin == -1) return -1;
        begin += toFind.length();
        begin1 += begin;


        //1
        if(firstPart.indexOf("pkcs7-mime",0) > -1) {
            // The body runs up to the next delimiter, so any CRLF just before it is kept in the
            // copied bytes.
            p7m.write(m7m,begin1, end1-begin1);
        }

        else if(firstPart.indexOf("timestamp",0) > -1) {
            tsr.write(m7m, begin1, end1-begin1);
        }

        begin = secondPart.indexOf(toFind, 0);
        if(begin == -1) return -1;
        begin += toFind.length();
        begin2 += begin;


        //2
        if(secondPart.indexOf("pkcs7-mime",0) > -1) {
            p7m.write(m7m,begin2, end2 - begin2);
        }

        else if(secondPart.indexOf("timestamp",0) > -1) {
            tsr.write(m7m, begin2, end2 - begin2);
        }
        return 0;
    }


    /**
     * Gets a byte[] containing the P7M document inside the M7M.
     *
     * @return A byte[] containing the P7M document inside the M7M.
     */
    public byte[] getP7M() {
        return p7m.toByteArray();
    }

    /**
     * Returns the TimeStampToken contained in the M7M file.
     * PEM or Base64 encoded content is decoded to DER.
     *
     * @return The TimeStampToken contained in the M7M file or an empty byte array if no TimeStampToken is found.
     */
    public byte[] getTSR() {
        byte[] b = tsr.toByteArray();
        // Content not starting with an ASN.1 SEQUENCE tag is treated as text: PEM is tried first,
        // and plain Base64 is the fallback.
        if(b.length > 0 && b[0] != 0x30) {
            try {
                PemReader r = new PemReader(new StringReader(new String(b)));
                b = r.readPemObject().getContent();
                r.close();
            } catch (Exception e) {
                b = Base64.decode(b);
            }
        }
        return b;
    }

    /**
     * Returns the TimeStampToken generation time contained in the M7M file.
     *
     * @return The TimeStampToken generation time contained in the M7M file.
     */
    public Date getTimestamp() throws TSPException, IOException {
        // Throws if no timestamp part was found, because the decoded bytes are then empty.
        TimeStampResponse response = new TimeStampResponse(getTSR());
        TimeStampToken tst = response.getTimeStampToken();
        return tst.getTimeStampInfo().getGenTime();
    }
}
