/*
 * Detects what kind of signed container a byte array holds and turns each signature found in it
 * into VerificationInfo entries inside a VerificationResult. verify(byte[], Date) looks at the
 * first bytes and unwraps Base64 and PEM by calling itself again. It sends PDF, XML, CMS,
 * time-stamp (TST/TSD) and MIME (M7M) content to private verifiers. Content nested inside a P7M,
 * TSD or M7M goes back through verify, often with a date taken from a time-stamp. All the
 * verifiers fill their results through bitmaskToVerificationInfo and the certificate helpers. init
 * fills the shared CACertStore from the list at TLS_URL and registers the Bouncy Castle provider.
 */
package com.lanvolin.disigon.sdk;

import com.lanvolin.disigon.sdk.util.FileUtil;
import com.ugos.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedData;
import org.spongycastle.util.io.pem.PemReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance state; its only shared state is the static CACertStore that init fills, so one
 * instance can serve many calls.
 */
public class VerifySignatureHelper {

    /**
     * The system property that sets the trusted list's address; TLS_URL is its default.
     */
    public static final String TLS_URL_PROPERTY = "disigon.tls.url";
    /**
     * Fallback that init passes to System.getProperty when TLS_URL_PROPERTY is not set.
     */
    private static final String TLS_URL = "https://eidas.agid.gov.it/TL/TSL-IT.xml";

    /**
     * Does anything only while CACertStore holds no certificates, so once a load succeeds later
     * calls do nothing. After a failed fetch or parse the store stays empty and the next call
     * tries again. Exceptions are printed and swallowed, and the provider is still added because
     * that line comes after the catch.
     */
    public static void init(){

        if(CACertStore.getInstance().getCertificateCount()==0){
            new SignatureGenerator();
            try{
                ByteArrayOutputStream bouts = new ByteArrayOutputStream();
                // The whole list is buffered in memory first; download swallows its own
                // IOException, so a failed fetch reaches loadTLSInCertStore as empty or partial
                // input and fails there instead.
                download(System.getProperty(TLS_URL_PROPERTY, TLS_URL), bouts);
                loadTLSInCertStore(new ByteArrayInputStream(bouts.toByteArray()));
            }catch (Exception e){
                e.printStackTrace();
            }
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public VerificationResult verify(InputStream ins) throws IOException {
        return verify(ins, null);
    }

    /**
     * Closes ins after copying, so the caller must not reuse it; if the copy throws, the
     * IOException propagates and the stream is left open.
     */
    public VerificationResult verify(InputStream ins, Date date) throws IOException {
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        FileUtil.copy(ins, bouts);
        ins.close();
        return verify(bouts.toByteArray(),date);
    }

    /**
     * A null date is passed on unchanged; the format verifiers replace it with a time-stamp's
     * generation time when the content carries one.
     */
    public VerificationResult verify(byte signedContent[]){
        return verify(signedContent, null);
    }

    /**
     * Returns the result built so far on any Exception instead of throwing. For example, input
     * shorter than ten bytes makes new String throw IndexOutOfBoundsException, and an empty list
     * comes back. An empty verificationInfoList therefore means nothing could be verified, and the
     * content type is set only once detection succeeds.
     */
    public VerificationResult verify(byte signedContent[], Date date){
        String contentType = "";

        VerificationResult verificationResult = new VerificationResult();
        verificationResult.verificationInfoList = new ArrayList<VerificationInfo>();
        try{
            // Decoded with the platform charset; the contains tests let "%PDF" or "<?xml" sit a
            // few bytes into the first ten.
            String header = new String(signedContent,0,10);
            if(header.contains("%PDF")){
                contentType="application/pdf"; //pdf
            }else if(header.contains("<?xml")){
                contentType="application/xml"; //xml
            }else if(signedContent[0]==0x30){ //tst/tsd/p7m (all starts with byte 30)
                try{
                    new CMSTimeStampedData(signedContent);
                    contentType="application/tsd";
                }catch(Exception ex){
                    try{
                        new TimeStampToken(new CMSSignedData(signedContent));
                        contentType="application/tst";
                    }catch(Exception ex1){
                        contentType="application/pkcs7-mime";
                    }
                }
            }else if (header.trim().startsWith("Mime-Versi")){ //m7m
                M7MDocument m7m = new M7MDocument();
                // Parsed here only to confirm the format; a nonzero status returns the empty
                // result with no content type set.
                if (m7m.load(signedContent) != 0) return verificationResult; //return empty verificationResult
                contentType="application/m7m";
            }
            else if(header.startsWith("M")){ //base64 signature
                signedContent = Base64.decode(signedContent);
                return verify(signedContent,date);
            }else{
                // Last resort: the payload of the first PEM block goes through detection again,
                // and any failure here, including input with no PEM block, returns the empty
                // result.
                try{
                    PemReader r = new PemReader(new StringReader(new String(signedContent)));
                    signedContent=r.readPemObject().getContent();
                    r.close();

                    return verify(signedContent, date);
                }catch(Exception e){
                    return verificationResult;
                }
            }

            verificationResult.setContentType(contentType);

            try{
                //pdf, xml, p7m, tst, tsd, m7m
                if (contentType.equals("application/pdf")) { // pdf
                    List<VerificationInfo> verificationResultArray = verifyPDF(signedContent, date);
                    if (!verificationResultArray.isEmpty()) {
                        //sort results
                        Collections.sort(verificationResultArray, new Comparator<VerificationInfo>() {
                            public int compare(VerificationInfo vi1, VerificationInfo vi2) {
                                if (vi1.getSigningTime() == vi2.getSigningTime())
                                    return 0;
                                return (vi1.getSigningTime() > vi2.getSigningTime()) ? -1 : 1;
                            }
                        });

                        // The sorted signatures form a chain rather than a flat list. For example,
                        // times 300, 200 and 100 give a top-level list holding only 300, whose
                        // inner signatures hold 200, whose inner signatures hold 100.
                        VerificationInfo vi = verificationResultArray.get(0);
                        verificationResult.verificationInfoList.add(vi);

                        for (int i = 1; i < verificationResultArray.size(); i++) {
                            VerificationInfo currentVi = verificationResultArray.get(i);
                            ArrayList<VerificationInfo> innerSignatures = new ArrayList<VerificationInfo>();
                            innerSignatures.add(currentVi);
                            vi.setInnerSignatures(innerSignatures);
                            vi = currentVi;
                        }
                    }
                } else if (contentType.equals("application/xml")) {  // xml
                    List<VerificationInfo> verificationResultArray = verifyXML(signedContent, date);
                    verificationResult.verificationInfoList.addAll(verificationResultArray);
                } else if (contentType.equals("application/pkcs7-mime")) { // p7m
                    P7MDocument p7m = P7MDocument.fromByteArray(signedContent);
                    List<VerificationInfo> verificationResultArray = verifyP7M(p7m, date);
                    verificationResult.verificationInfoList.addAll(verificationResultArray);

                    // The signed plaintext is run through verify again so that an inner signed
                    // file shows up as inner signatures of the first signer; a plaintext that
                    // cannot be recognised yields an empty list. A P7M with no signers makes
                    // get(0) throw, and the catch below returns the empty list.
                    byte plaintext[] = p7m.getPlainText();
                    //first verification info is the signature info
                    verificationResultArray = verify(plaintext, date).getVerificationInfoList();
                    VerificationInfo verificationInfo = verificationResult.verificationInfoList.get(0);
                    verificationInfo.setInnerSignatures(verificationResultArray);

                } else if (contentType.equals("application/tst")) { //tst
                    TimeStampToken tst = new TimeStampToken(new CMSSignedData(signedContent));
                    // verifyTST always returns a single entry.
                    TimestampVerificationInfo tsvi = verifyTST(tst).get(0);
                    tsvi.setTimestampType("TST");
                    verificationResult.verificationInfoList.add(tsvi);
                } else if (contentType.equals("application/tsd")) { //tsd
                    CMSTimeStampedData tsd = new CMSTimeStampedData(signedContent);
                    TimeStampToken tst[] = tsd.getTimeStampTokens();
                    // Only the first token is used; its generation time dates both the token entry
                    // and the encapsulated content verified below.
                    date = tst[0].getTimeStampInfo().getGenTime();
                    TimestampVerificationInfo tsvi = verifyTST(tst[0]).get(0);
                    tsvi.setVerificationDate(date);
                    tsvi.setTimestampType("TSD");
                    verificationResult.verificationInfoList.add(tsvi);

                    byte content[] = tsd.getContent();
                    // Inner results follow the time-stamp entry in the list.
                    List<VerificationInfo> viArray = verify(content, date).verificationInfoList;
                    verificationResult.verificationInfoList.addAll(viArray);
                } else if (contentType.equals("application/m7m")) { //m7m
                    M7MDocument m7m = new M7MDocument();
                    // Loaded again because the instance used during detection was local to that
                    // branch.
                    if (m7m.load(signedContent) == 0) {
                        date = m7m.getTimestamp();

                        byte p7m[] = m7m.getP7M();
                        // The embedded P7M is verified at the M7M time-stamp time, and the TSR
                        // entry is appended after its results.
                        List<VerificationInfo> verificationResultArray = verify(p7m, date).verificationInfoList;
                        verificationResult.verificationInfoList.addAll(verificationResultArray);

                        byte tsr[] = m7m.getTSR();
                        TimestampVerificationInfo tsvi = verifyTSR(tsr).get(0);
                        tsvi.setTimestampType("M7M");
                        tsvi.setVerificationDate(date);
                        verificationResult.verificationInfoList.add(tsvi);

                    } else {
                        System.out.println("Wrond M7M");
                        return verificationResult;
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                return verificationResult;
            }
        }catch(Exception e){
            System.out.println(e.getMessage());
            return verificationResult;
        }

        return verificationResult;
    }

    /**
     * Only ever sets flags to true, so a flag whose bit is clear keeps whatever value the
     * VerificationInfo already had. CAdES needs all three signed-attribute bits (CT, MD and SC),
     * and missing any one gives PKCS#7. No SHA256 bit means SHA1. Without the CRL-loaded bit the
     * status is UNKNOWN whatever the revoked and suspended bits say, and revoked wins over
     * suspended: LOADED|REVOKED|SUSPENDED gives REVOKED.
     */
    static void bitmaskToVerificationInfo(int v, VerificationInfo verification) {
        if ( (v & SignatureHelper.VERIFIED_SIGNATURE) > 0 ) {
            verification.setSignatureVerified(true);
        }

        if ( (v & SignatureHelper.VERIFIED_CERT_QUALIFIED) > 0 ) {
            verification.setCertificateQualified(true);
        }

        if ( ((v & SignatureHelper.VERIFIED_SIGNED_ATTRIBUTE_CT) > 0) &&
                ((v & SignatureHelper.VERIFIED_SIGNED_ATTRIBUTE_MD) > 0) &&
                ((v & SignatureHelper.VERIFIED_SIGNED_ATTRIBUTE_SC) > 0)) {
            verification.setSignatureType("CAdES");
        }
        else {
            verification.setSignatureType("PKCS#7");
        }

        if ( (v & SignatureHelper.VERIFIED_CERT_VALIDITY) > 0 ) {
            verification.setCertificateValidity(true);
        }

        if ( (v & SignatureHelper.VERIFIED_CERTIFICATE_CHAIN) > 0 ) {
            verification.setCertificateChainVerified(true);
        }

        if ( (v & SignatureHelper.VERIFIED_SHA256) > 0 ) {
            verification.setHashType("SHA256");
        }
        else {
            verification.setHashType("SHA1");
        }

        if ( (v & SignatureHelper.VERIFIED_CRL_LOADED) > 0 ) {
            if ( (v & SignatureHelper.VERIFIED_CRL_REVOKED) > 0 ) {
                verification.setRevocationStatus(P7MDocument.REVOCATION_STATUS_REVOKED);
            }
            else if ( (v & SignatureHelper.VERIFIED_CRL_SUSPENDED) > 0 ) {
                verification.setRevocationStatus(P7MDocument.REVOCATION_STATUS_SUSPENDED);
            }
            else {
                verification.setRevocationStatus(P7MDocument.REVOCATION_STATUS_GOOD);
            }
        }
        else {
            verification.setRevocationStatus(P7MDocument.REVOCATION_STATUS_UNKNOWN);
        }

    }

    /**
     * One entry per signer in signer-index order; zero signers gives an empty list.
     */
    private static List<VerificationInfo> verifyP7M(P7MDocument sd, Date date) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, TSPException {
        int signerCount = sd.getSignersCount();
        ArrayList<VerificationInfo> resultList = new ArrayList<VerificationInfo>();
        for (int i = 0; i < signerCount; i++) {

            SignerInfo si = sd.getSignerInfo(i);
            VerificationInfo verificationResult = verifySignerInfo(si, date);
            resultList.add(verificationResult);
        }
        return resultList;

    }

    private static List<VerificationInfo> verifyXML(byte[] signedContent, Date date) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, XPathExpressionException, ParserConfigurationException, SAXException, ParseException, TSPException {
        XAdESVerifier verifier = new XAdESVerifier();
        verifier.load(new ByteArrayInputStream(signedContent));
        int signerCount = verifier.getSignatureCount();
        ArrayList<VerificationInfo> resultList = new ArrayList<VerificationInfo>();
        for (int i = 0; i < signerCount; i++){
            // a signature's own time-stamp sets its date; the others keep the caller's
            Date signatureDate = date;
            if(verifier.hasTimestampToken(i)){
                TimeStampToken tst = verifier.getTimestampToken(i);
                signatureDate = tst.getTimeStampInfo().getGenTime();
            }
            VerificationInfo verificationResult = verifier.verify(i, signatureDate);
            resultList.add(verificationResult);
            if(verifier.hasTimestampToken(i)){
                TimeStampToken tst = verifier.getTimestampToken(i);
                VerificationInfo verificationInfo = verifyTST(tst).get(0);
                verificationResult.setTimestamp((TimestampVerificationInfo) verificationInfo);
                verificationResult.setVerificationDate(signatureDate);
            }
        }
        return resultList;
    }

    private static VerificationInfo verifySignerInfo(SignerInfo signerInfo, Date date) throws SignatureException, CertificateEncodingException, NoSuchAlgorithmException, IOException, TSPException {

        VerificationInfo verificationResult = new VerificationInfo();

        // A signer's own time-stamp overrides the caller's date, so the signature, certificate and
        // revocation checks run at the token's generation time.
        if (signerInfo.hasTimeStampToken()) {
            TimeStampInfo ti = signerInfo.getTimeStampInfo();
            TimeStampToken tst = ti.getTst();
            date = tst.getTimeStampInfo().getGenTime();
        }

        SignatureVerificationStatus verStatus = signerInfo.verify(date);

        int v = verStatus.getVerificationBitmask();
        bitmaskToVerificationInfo(v, verificationResult);

        signerInfoToVerificationResult(signerInfo, verificationResult);

        // Date and reason are recorded only for revoked certificates; a suspended one gets just
        // the status from the bitmask.
        if (verStatus.getRevocationStatus().isRevoked()) {
            verificationResult.setRevocationStatusDate(verStatus.getRevocationStatus().getRevocationDate());
            verificationResult.setRevocationStatusDescription(verStatus.getRevocationStatus().getRevocationReasonDescription());
        }

        verificationResult.setVerificationDate(date);

        //check countersignatures
        if (signerInfo.getCounterSignaturesCount() > 0) {
            ArrayList<VerificationInfo> countersignatureList = new ArrayList<VerificationInfo>();
            verificationResult.setCountersignatures(countersignatureList);
            for (int i = 0; i < signerInfo.getCounterSignaturesCount(); i++) {
                VerificationInfo vr = verifySignerInfo(signerInfo.getCounterSignature(i), date);
                countersignatureList.add(vr);
            }
        }

        // The token is verified at its own generation time by verifyTST and attached last.
        if (signerInfo.hasTimeStampToken()) {
            TimeStampInfo ti = signerInfo.getTimeStampInfo();
            TimeStampToken tst = ti.getTst();
            List<TimestampVerificationInfo> viList = verifyTST(tst);
            verificationResult.setTimestamp(viList.get(0));
        }
        return verificationResult;

    }

    /**
     * Each PDF signature dictionary holds a CMS signature, which is verified like a P7M and then
     * retagged as PAdES or PDF PKCS#7.
     */
    private static List<VerificationInfo> verifyPDF(byte[] signed, Date date) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, TSPException {

        ArrayList<VerificationInfo> resultList = new ArrayList<VerificationInfo>();

        PAdESVerifier pdfVerifier = new PAdESVerifier();
        pdfVerifier.load(signed);
        try {
            int signatureCount = pdfVerifier.getNumberOfSignatures();
            for (int i=0; i < signatureCount; i++)
            {
                P7MDocument sd = pdfVerifier.getSignature(i);
                List<VerificationInfo> verArray = verifyP7M(sd, date);
                // Every signer of the CMS is appended, but only the first gets the PDF signing
                // time, LTV flag and new type; an empty signer list makes get(0) throw, which
                // reaches verify's catch after close runs.
                if (verArray.size() != 1) System.out.println("WARNING!: pades with more signatures");
                // only the first signer is used

                VerificationInfo ver = verArray.get(0);
                // without a /M date in the dictionary the signer's signing time stays
                Date signingTime = pdfVerifier.getSigningTime(i);
                if (signingTime != null)
                    ver.setSigningTime(signingTime.getTime());

                // isLTV takes no index, so every signature in the document gets the same value.
                ver.setLTV(pdfVerifier.isLTV());

                if (ver.getSignatureType().equals("CAdES")) {
                    ver.setSignatureType("PAdES");
                } else {
                    ver.setSignatureType("PDF PKCS#7");
                }

                resultList.addAll(verArray);
            }
        } finally {
            pdfVerifier.close();
        }

        return resultList; // May be an empty list
    }

    /**
     * Re-parses the token's CMS encoding as a P7MDocument and verifies signer 0 at the token's own
     * generation time, with no date from the caller. The list always holds exactly one entry typed
     * TST, which the TSD and M7M callers retag.
     */
    private static List<TimestampVerificationInfo> verifyTST(TimeStampToken tst) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, TSPException {
        ArrayList<TimestampVerificationInfo> resultList = new ArrayList<TimestampVerificationInfo>();
        P7MDocument p7m = P7MDocument.fromByteArray(tst.getEncoded());

        Date date = tst.getTimeStampInfo().getGenTime();
        SignatureVerificationStatus verStatus = p7m.verify(0,date);
        int v = verStatus.getVerificationBitmask();
        TimestampVerificationInfo verificationResult = new TimestampVerificationInfo();
        bitmaskToVerificationInfo(v, verificationResult);

        SignerInfo si = p7m.getSignerInfo(0);
        // A SignatureException here leaves the certificate fields unset, while the flags already
        // set from the bitmask remain.
        try{
            signerInfoToVerificationResult(si, verificationResult);
        }catch (SignatureException e){
            //ignore error
        }

        verificationResult.setVerificationDate(date);
        verificationResult.setTime(date.getTime());
        verificationResult.setTimestampType("TST");
        resultList.add(verificationResult);

        return resultList;
    }

    /**
     * Only the token inside the response is verified; the response status is not examined.
     */
    private static List<TimestampVerificationInfo> verifyTSR(byte[] tsrData) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, TSPException {
        TimeStampResponse tsr = new TimeStampResponse(tsrData);
        TimeStampToken tst = tsr.getTimeStampToken();
        return verifyTST(tst);

    }


    private static void signerInfoToVerificationResult(SignerInfo si, VerificationInfo verificationResult) throws CertificateEncodingException, NoSuchAlgorithmException, SignatureException {

        certificateToVerificationResult(si.getSignerCertificate(), verificationResult);

        // With no signing-time attribute, any signing time already on the result is left as it
        // was.
        if (si.getSigningTime() != null) {
            verificationResult.setSigningTime(si.getSigningTime().getTime());
        }
    }

    static void certificateToVerificationResult(X509Certificate cert, VerificationInfo verificationResult) throws CertificateEncodingException, NoSuchAlgorithmException {

        // SHA-1 over the DER encoding, shown as 40 uppercase hex digits. BigInteger(1, ...) reads
        // the digest as positive and drops leading zero bytes, so a digest starting 00 1A would
        // lose digits without the zero padding that %040X restores.
        String thumbprint = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));

        verificationResult.setSubject(cert.getSubjectX500Principal().toString());
        verificationResult.setIssuer(cert.getIssuerX500Principal().toString());
        verificationResult.setCertificate(Base64.encode(cert.getEncoded(), false, false));
        // Unpadded uppercase hex: serial 255 becomes "FF".
        verificationResult.setSerialNumber(cert.getSerialNumber().toString(16).toUpperCase());
        verificationResult.setThumbprint(thumbprint);
        verificationResult.setValidTo(cert.getNotAfter().getTime());
        verificationResult.setValidFrom(cert.getNotBefore().getTime());
        List<String> keyUsageList = CertHelper.getKeyUsage(cert.getEncoded());
        verificationResult.setKeyUsage(keyUsageList);
    }

    /**
     * Any IOException, including a malformed URL, is printed and swallowed, so the caller sees
     * only empty or partial output. The input stream is closed by try-with-resources, while outs
     * stays open.
     */
    private static void download(String url, OutputStream outs){
        try {
            URL u = new URL (url);

            try (InputStream ins = u.openStream()) {
                FileUtil.copy(ins, outs);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the whole list into a DOM and adds the certificate from every X509Certificate
     * element, at any depth, to CACertStore. Element text is Base64 DER; a certificate that fails
     * to decode throws and ends the loop, and the ones already added stay in the store.
     */
    private static void loadTLSInCertStore(InputStream ins) throws XPathExpressionException, CertificateException, IOException, SAXException, ParserConfigurationException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, the XPath below can name the element without binding any
        // namespace prefix.
        factory.setNamespaceAware(false);
        // reject DOCTYPE declarations and entity expansion where the parser supports it
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(ins);

        XPathFactory xpathfactory = XPathFactory.newInstance();
        XPath xpath = xpathfactory.newXPath();
        XPathExpression expr;

        expr = xpath.compile("//X509Certificate");
        NodeList certificates = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

        for (int i = 0; i < certificates.getLength(); i++) {
            Element certificateElem = (Element) certificates.item(i);
            String b64Cert = certificateElem.getTextContent();
            byte[] cert = Base64.decode(b64Cert);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            CACertStore.getInstance().addCertificate(certificate);
        }

    }
}
