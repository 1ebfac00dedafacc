/*
 * Checks whether an X.509 certificate was revoked by asking OCSP responders over HTTP.
 * verifyStatus drives the flow: for each responder URL it finds the issuer in CACertStore, builds
 * a nonce-bearing request with generateOCSPRequest, posts it with getOCSPResponse, and accepts the
 * reply only if isResponseValid passes and the returned certificate ID matches the request.
 * GetAuthorityInformationAccessOcspUrl supplies responder URLs from a certificate's Authority
 * Information Access extension, using GetExtensionValue to unwrap the raw extension bytes.
 * Timeouts come from CRLClient's static settings.
 */
package com.lanvolin.disigon.sdk;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OCSPClient {

    /**
     * Returns a RevocationStatus that stays UNKNOWN unless a responder gives a usable answer, so
     * an empty URL list, a missing issuer or every URL failing all yield UNKNOWN. URLs are tried
     * in order: a failed call, an unverifiable response or a mismatched reply moves on to the next
     * URL, while a GOOD, revoked or unknown answer ends the loop. The date is the moment being
     * judged, so a revocation after it still counts as GOOD.
     */
    public static RevocationStatus verifyStatus(List<String> ocspUrls,X509Certificate cert, Date date) {
        RevocationStatus revStatus = new RevocationStatus();
        revStatus.setStatus(P7MDocument.REVOCATION_STATUS_UNKNOWN);
        for(String ocspUrl : ocspUrls) {
            X509Certificate issuerCert = CACertStore.getInstance().getIssuerCertificate(cert);
            // Without the issuer no certificate ID can be built or signature checked, so the
            // method returns at once rather than trying further URLs.
            if (issuerCert == null) return revStatus;
            try {
                OCSPReq req = generateOCSPRequest(issuerCert, cert.getSerialNumber());
                OCSPResp ocspResponse = getOCSPResponse(ocspUrl, req);
                if(ocspResponse == null ) continue;
                BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
                if(basicResponse == null) continue;
                if(!isResponseValid(basicResponse, req, issuerCert)) continue;
                SingleResp[] responses = basicResponse.getResponses();
                if (responses.length != 1)
                    continue;
                SingleResp resp = responses[0];
                // the answer must be about the certificate asked for
                CertificateID reqId = req.getRequestList()[0].getCertID(), respId = resp.getCertID();
                // All four CertificateID parts must equal the request's, otherwise the status
                // belongs to another certificate and the next URL is tried.
                if (!respId.getHashAlgOID().equals(reqId.getHashAlgOID()) || !respId.getSerialNumber().equals(reqId.getSerialNumber())
                        || !Arrays.equals(respId.getIssuerNameHash(), reqId.getIssuerNameHash()) || !Arrays.equals(respId.getIssuerKeyHash(), reqId.getIssuerKeyHash()))
                    continue;
                Object status = resp.getCertStatus();
                if (status == CertificateStatus.GOOD) {
                    revStatus.setStatus(P7MDocument.REVOCATION_STATUS_GOOD);
                    return revStatus;
                }
                else if (status instanceof RevokedStatus) {
                    // The revocation date is stored even when the result turns out GOOD.
                    revStatus.setRevocationDate(((RevokedStatus) status).getRevocationTime());
                    // Worked case: with date at time T and revocation at T plus ten days,
                    // date.before(...) is true and the result is GOOD with no reason set;
                    // revocation at T minus ten days gives REVOKED.
                    if (date.before(((RevokedStatus) status).getRevocationTime())){
                        revStatus.setStatus(P7MDocument.REVOCATION_STATUS_GOOD);
                        return revStatus;
                    }
                    else{
                        revStatus.setStatus(P7MDocument.REVOCATION_STATUS_REVOKED);
                    }
                    if (((RevokedStatus) status).hasRevocationReason()) {
                        int reason = ((RevokedStatus) status).getRevocationReason();
                        revStatus.setRevocationReason(reason);
                    }
                    return revStatus;
                } else if (status instanceof UnknownStatus) {
                    // An unknown answer from a verified responder is final, and later URLs are not
                    // consulted.
                    return revStatus;
                }
            } catch(OCSPException e) {
                // Network, encoding and HTTP-status failures are only logged, so the loop
                // continues with the next URL.
                e.printStackTrace();
            }catch(IOException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
        return revStatus;
    }

    /**
     * Identifies one certificate by SHA-1 hashes of the issuer's name and key plus the serial
     * number, and adds a random nonce; any failure is logged and null is returned.
     */
    public static OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber) throws OCSPException {
        try {
            DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().build();

            X509CertificateHolder cert = new X509CertificateHolder(issuerCert.getEncoded());
            CertificateID id = new CertificateID(digCalcProv.get(CertificateID.HASH_SHA1), cert, serialNumber);
            OCSPReqBuilder gen = new OCSPReqBuilder();
            gen.addRequest(id);

            // The value lies in 0..2^64-1; toByteArray adds a leading zero byte when the top bit
            // is set, so the encoded nonce is 8 or 9 bytes at its largest, e.g. 2^63 becomes 00 80
            // 00 00 00 00 00 00 00.
            BigInteger nonce = new BigInteger(64, new SecureRandom());

            ExtensionsGenerator extGen = new ExtensionsGenerator();

            extGen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce.toByteArray()));

            gen.setRequestExtensions(extGen.generate());

            return gen.build();
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts a response signed either directly by the issuer's key or by a delegated responder
     * certificate carried in the response; any exception ends in false.
     */
    private static boolean isResponseValid(BasicOCSPResp resp, OCSPReq req, X509Certificate issuerCert) {
        try {
            Extension reqNonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            Extension respNonce = resp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // Nonces are compared only when both sides carry one, so a response without a nonce is
            // not rejected here.
            if (reqNonce != null && respNonce != null && !reqNonce.getExtnValue().equals(respNonce.getExtnValue()))
                return false;
            JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
            boolean signedByIssuer;
            try {
                signedByIssuer = resp.isSignatureValid(verifierBuilder.build(issuerCert.getPublicKey()));
            } catch (Exception e) {
                signedByIssuer = false;
            }
            if (signedByIssuer)
                return true;
            // A delegated responder must have the OCSP-signing extended key usage, be valid now,
            // be signed by the issuer and have signed this response; certificates without
            // extensions are skipped.
            for (X509CertificateHolder responderCert : resp.getCerts()) {
                if (responderCert.getExtensions() == null) continue;
                ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                        && responderCert.isValidOn(new Date())
                        && responderCert.isSignatureValid(verifierBuilder.build(issuerCert.getPublicKey()))
                        && resp.isSignatureValid(verifierBuilder.build(responderCert)))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the DER request and parses the reply as an OCSPResp; a non-2xx status raises
     * SignatureException carrying the HTTP code and message.
     */
    public static OCSPResp getOCSPResponse(String serviceAddr, OCSPReq request)  throws IOException, SignatureException {

        byte[] array = request.getEncoded();
        HttpURLConnection con = (HttpURLConnection) new URL(serviceAddr).openConnection();
        con.setConnectTimeout(CRLClient.connectionTimeout);
        con.setReadTimeout(CRLClient.readTimeout);
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        // Closing the wrapper streams flushes and closes the request body before the response is
        // read.
        try (DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out))) {
            dataOut.write(array);
            dataOut.flush();
        }
        //Get Response
        if(con.getResponseCode()/100 != 2) {
            // Integer division keeps the status class: 200/100 = 2 passes, while 404/100 = 4
            // fails.
            System.out.println("Unable to call OCSP at url: " + serviceAddr);
            throw new SignatureException(con.getResponseCode(), con.getResponseMessage());
        }

        try (InputStream in = (InputStream)con.getContent()) {
            return new OCSPResp(in);
        }
    }

    /**
     * Returns the responder URLs from the Authority Information Access extension in their listed
     * order; an absent extension gives an empty list.
     */
    public static List<String> GetAuthorityInformationAccessOcspUrl(X509Certificate cert) throws IOException
    {
        List<String> ocspUrls = new ArrayList<String>();

        ASN1Object obj = OCSPClient.GetExtensionValue(cert, X509Extensions.AuthorityInfoAccess.getId());
        if(obj == null) { return ocspUrls; }
        // Each AccessDescription is a sequence of an access-method OID followed by a GeneralName
        // location.
        DLSequence s = (DLSequence)DLSequence.fromByteArray(((DEROctetString)obj).getOctets());
        ASN1Sequence element = null;
        int size = s.size();
        for(int i = 0; i < size;i++) {
            element = (ASN1Sequence)s.getObjectAt(i);
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)element.getObjectAt(0);
            // id-ad-ocsp access method
            if(oid.getId().equals(SignatureHelper.szMethodOCSP)) {
                ASN1TaggedObject taggedObject = (ASN1TaggedObject)element.getObjectAt(1);
                GeneralName gn = GeneralName.getInstance(taggedObject);
                ocspUrls.add(DERIA5String.getInstance(gn.getName()).getString());
            }
        }
        return ocspUrls;
    }

    /**
     * Returns the DER OCTET STRING that getExtensionValue wraps around the extension, or null for
     * a null certificate or an absent extension; callers unwrap the octets themselves.
     */
    protected static ASN1Object GetExtensionValue(X509Certificate cert, String oid) throws IOException
    {
        if (cert == null)
        {
            return null;
        }

        byte[] bytes = cert.getExtensionValue(oid);
        if (bytes == null)
        {
            return null;
        }

        ASN1InputStream aIn = new ASN1InputStream(bytes);
        return aIn.readObject();
    }
}
