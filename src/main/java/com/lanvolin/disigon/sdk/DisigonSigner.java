package com.lanvolin.disigon.sdk;

import com.lanvolin.disigon.sdk.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.util.Store;

/**
 *
 * @see P11Signer
 */
public abstract class DisigonSigner {

    /**
     * One generator instance is shared by every sign and countersign call made through this
     * signer.
     */
    private SignatureGenerator digitalSigner = new SignatureGenerator();


    /**
     * Opens the signer.
     * @throws SignatureException
     */
    public abstract void open() throws SignatureException;

    /**
     * Closes the signer.
     * @throws SignatureException
     */
    public abstract void close() throws SignatureException;

    /**
     * Performs the login operation.
     * @param pin String containing the user's pin code.
     * @throws SignatureException
     */
    public abstract void login(String pin) throws SignatureException;

    /**
     * Performs the logout operation.
     * @throws SignatureException
     */
    public abstract void logout() throws SignatureException;

    /**
     * Signs the data passed with the certificate chosen by the selector.
     *
     * @return A Document containing the signature of the given data, or null if the stream can't be read.
     *
     * @param ins A stream containing the data to be signed
     * @param selector Selector used to find the signing certificate.
     * @param cades If true CAdES signature will be generated otherwise a CMS will be generated.
     * @param detached If true the signature will be generated detached otherwise data will be embedded in the signature.
     * @param multisignature If true and the file is a P7M the signature will be added to the same file as an additional signature,
     * otherwise a new P7M file will be created.
     * @param tsaClient The TSAClient to use to generate the timestamp.
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(InputStream ins, CertSelector selector, boolean cades, boolean detached, boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
        // A read failure while buffering the stream is reported as a null result rather than an
        // exception, so callers must check for null.
        try {
            ByteArrayOutputStream bouts = new ByteArrayOutputStream();
            FileUtil.copy(ins, bouts);
            return sign(bouts.toByteArray(), selector, cades, detached, multisignature, tsaClient);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Signs the data passed with the certificate chosen by the selector with CAdES enveloping signature.
     *
     * @return A Document containing the CAdES signature of the given data.
     *
     * @param ins A stream containing the data to be signed
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(InputStream ins, CertSelector selector) throws SignatureException, IOException {
        // Defaults to CAdES, enveloping, multisignature and no timestamp; the byte[] overload
        // below uses multisignature false instead.
        return sign(ins,selector,true,false,true, null);
    }

    /**
     * Signs the data passed with the certificate chosen by the selector with CAdES enveloping signature.
     *
     * @return A Document containing the CAdES signature of the given data.
     *
     * @param data The bytes to be signed
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(byte[] data, CertSelector selector) throws SignatureException {
        // Any IOException from the full overload is reported as a SignatureException.
        try {
            return sign(data,selector,true,false,false, null);
        } catch (IOException e) {
            throw new SignatureException(SignatureException.ERROR_SIGNATURE_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Signs the data passed with the certificate chosen by the selector.
     *
     * @return A Document containing the signature of the given data.
     *
     * @param data The bytes to be signed
     * @param selector Selector used to find the signing certificate.
     * @param cades If true CAdES signature will be generated otherwise a CMS will be generated.
     * @param detached If true the signature will be generated detached otherwise data will be embedded in the signature.
     * @param multisignature If true and the file is a P7M the signature will be added to the same file as an additional signature,
     * otherwise a new P7M file will be created.
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(byte[] data, CertSelector selector, boolean cades, boolean detached, boolean multisignature) throws SignatureException {
        try {
            return sign(data,selector,cades,detached,multisignature,null);
        } catch (IOException e) {
            throw new SignatureException(SignatureException.ERROR_SIGNATURE_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Subclasses supply the engine that holds the private key; the selector or certificate picks
     * which key is used.
     */
    public abstract SignatureEngine getSignatureEngine(CertSelector selector);
    public abstract SignatureEngine getSignatureEngine(X509CertificateHolder certificate);
    public abstract X509CertificateHolder getSigningCertificate(CertSelector selector) throws SignatureException;

    /**
     * Signs the data passed with the certificate chosen by the selector.
     *
     * @return A Document containing the signature of the given data.
     *
     * @param data The bytes to be signed
     * @param selector Selector used to find the certificate to use for signing.
     * @param cades If true CAdES signature will be generated otherwise a CMS will be generated.
     * @param detached If true the signature will be generated detached otherwise data will be embedded in the signature.
     * @param multisignature If true and the file is a P7M the signature will be added to the same file as an additional signature,
     * otherwise a new P7M file will be created.
     * @param tsaClient The TSAClient to use to generate the timestamp.
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(byte[] data, CertSelector selector, boolean cades, boolean detached, boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
        try {
            // The engine is built before signing, so the selector is resolved against the current
            // session state at call time.
            SignatureEngine signer = getSignatureEngine(selector);
            return P7MDocument.fromContentInfo(digitalSigner.sign(data, signer, cades, detached, multisignature, tsaClient));
        }catch (TSPException ex) {
            // A timestamping failure is reported under its own error code, separate from the
            // countersignature merge failure.
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION, ex.getMessage());
        }
    }

    /**
     * Signs the data passed with the specified certificate.
     *
     * @return A Document containing the signature of the given data.
     *
     * @param data The bytes to be signed
     * @param certificate The certificate to use for signing
     * @param cades If true CAdES signature will be generated otherwise a CMS will be generated.
     * @param detached If true the signature will be generated detached otherwise data will be embedded in the signature.
     * @param multisignature If true and the file is a P7M the signature will be added to the same file as an additional signature,
     * otherwise a new P7M file will be created.
     * @param tsaClient The TSAClient to use to generate the timestamp.
     * @throws SignatureException If any error happens
     */
    public P7MDocument sign(byte[] data, X509CertificateHolder certificate, boolean cades, boolean detached, boolean multisignature, TSAClient tsaClient) throws SignatureException, IOException {
        try {
            SignatureEngine signer = getSignatureEngine(certificate);
            return P7MDocument.fromContentInfo(digitalSigner.sign(data, signer, cades, detached, multisignature, tsaClient));
        }catch (TSPException ex) {
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION, ex.getMessage());
        }
    }

    /**
     * Countersigns the data with the certificate chosen by the selector.
     * @param sigDoc The signed data which has to be countersigned
     * @param signerInfoToSign Identifies the signature to be countersigned
     * @param selector Selector used to find the signing certificate.
     * @param cades If true the signature will be a CAdES signature.
     * @param detached If true the signature will be detached otherwise the original data will be included in the result.
     * @param tsaClient The TSAClient to use to generate the timestamp.
     * @return A document containing the signed data and its multiple signatures.
     * @throws SignatureException If any error happens
     */
    public P7MDocument countersign(P7MDocument sigDoc, SignerInfo signerInfoToSign, CertSelector selector, boolean cades, boolean detached, TSAClient tsaClient) throws SignatureException, IOException {
        try {
            // A countersignature covers the signature value of the target signer, so only those
            // octets are signed, not the original content.
            byte[] octets = signerInfoToSign.getSignerInformation().toASN1Structure().getEncryptedDigest().getOctets();

            SignatureEngine signer = getSignatureEngine(selector);
            // Multisignature is forced off, since the result is a standalone signature whose
            // signer infos are grafted onto the target.
            P7MDocument countersignedDoc = P7MDocument.fromContentInfo(digitalSigner.sign(octets, signer, cades, detached, false, tsaClient, true));
            try {
                // Any failure while merging is wrapped into a single SignatureException code,
                // whatever its cause.
                return addCounterSignature(sigDoc, signerInfoToSign.getSignerInformation(), countersignedDoc);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SignatureException(SignatureException.ERROR_COUNTERSIGNATURE, e.getMessage());
            }
        }catch (TSPException ex) {
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION, ex.getMessage());
        }
    }

    /**
     * Countersigns the data with the specified certificate.
     * @param sigDoc The signed data which has to be countersigned
     * @param signerInfoToSign Identifies the signature to be countersigned
     * @param certificate The specified certificate to use for signing
     * @param cades If true the signature will be a CAdES signature.
     * @param detached If true the signature will be detached otherwise the original data will be included in the result.
     * @param tsaClient The TSAClient to use to generate the timestamp.
     * @return A document containing the signed data and its multiple signatures.
     * @throws SignatureException If any error happens
     */
    public P7MDocument countersign(P7MDocument sigDoc, SignerInfo signerInfoToSign, X509CertificateHolder certificate, boolean cades, boolean detached, TSAClient tsaClient) throws SignatureException, IOException {
        try {
            byte[] octets = signerInfoToSign.getSignerInformation().toASN1Structure().getEncryptedDigest().getOctets();

            SignatureEngine signer = getSignatureEngine(certificate);
            P7MDocument countersignedDoc = P7MDocument.fromContentInfo(digitalSigner.sign(octets, signer, cades, detached, false, tsaClient, true));
            try {
                return addCounterSignature(sigDoc, signerInfoToSign.getSignerInformation(), countersignedDoc);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SignatureException(SignatureException.ERROR_COUNTERSIGNATURE, e.getMessage());
            }
        }catch (TSPException ex) {
            throw new SignatureException(SignatureException.ERROR_TSP_EXCEPTION, ex.getMessage());
        }
    }

    /*
    Internal function
     */
    private P7MDocument addCounterSignature(P7MDocument signedDoc, SignerInformation signerInfoRef, P7MDocument counterSignature) throws NoSuchAlgorithmException, CMSException, CertStoreException, InvalidAlgorithmParameterException, CertificateEncodingException {
        // Walks the top-level signers; the first one that contains the target, at any depth, is
        // replaced and the document rebuilt. Throws when no signer matches.
        CMSSignedData signed;
        SignerInformationStore sistore = signedDoc.getSignedData().getSignerInfos();
        Collection signers = sistore.getSigners();
        Iterator it = signers.iterator();
        while (it.hasNext()) {
            SignerInformation si = (SignerInformation)it.next();
            SignerInformation newsi = addCounterSignature(si, signerInfoRef, counterSignature);
            if(newsi != null) {
                // The collection is modified and then the method returns at once, so the iterator
                // is never advanced after the change.
                signers.remove(si);
                signers.add(newsi);
                SignerInformationStore store = new SignerInformationStore(signers);
                signed = CMSSignedData.replaceSigners(signedDoc.getSignedData(), store);
                Store signedCerts = signedDoc.getSignedData().getCertificates();
                Store signedCRLs = signedDoc.getSignedData().getCRLs();
                Store signedAttrCerts = signedDoc.getSignedData().getAttributeCertificates();

                Store counterSignatureCerts = counterSignature.getSignedData().getCertificates();

                // A null selector matches every certificate, so both stores are copied whole;
                // duplicates shared by both documents are kept as they are.
                ArrayList certList = new ArrayList();
                certList.addAll(signedCerts.getMatches(null));
                certList.addAll(counterSignatureCerts.getMatches(null));

                Store certStore = new JcaCertStore(certList);

                // The countersigner's certificates are merged into the outer document so it can be
                // verified alone; CRLs and attribute certificates come only from the original.
                signed = CMSSignedData.replaceCertificatesAndCRLs(signed, certStore, signedCRLs, signedAttrCerts);
                return P7MDocument.fromCMS(signed);
            }
        }
        throw new CMSException("No signer matches the signer info to countersign");
    }

    private SignerInformation addCounterSignature(SignerInformation si , SignerInformation signerInfoRef, P7MDocument counterSignature) {
        // Signers are matched by their raw signature bytes. Two signers with identical signature
        // values would both match, and the first one found wins.
        byte[] sig1 = si.getSignature();
        byte[] sig2 = signerInfoRef.getSignature();
        if(sig1.length == sig2.length) {
            int i = 0;
            for(; i < sig1.length ; i++) {
                if(sig1[i] != sig2[i])
                    break;
            }
            if(i == sig1.length) {
                // A match adds the new countersigners next to any that are already present.
                return SignerInformation.addCounterSigners(si, counterSignature.getSignerInfos());
            }
        }
        // With no match at this level, the search recurses into the nested countersignatures and
        // rebuilds each level on the way back up.
        SignerInformationStore cssiStore = si.getCounterSignatures();
        Collection counterSigners = cssiStore.getSigners();
        Iterator it = counterSigners.iterator();
        while (it.hasNext()) {
            SignerInformation csi = (SignerInformation)it.next();
            SignerInformation newcsi = addCounterSignature(csi, signerInfoRef, counterSignature);
            if(newcsi != null) {
                counterSigners.remove(csi);
                counterSigners.add(newcsi);
                SignerInformationStore store = new SignerInformationStore(counterSigners);
                return setCounterSigners(si, store);
            }

        }
        // Null means the target was not found beneath this signer.
        return null;
    }


    /**
     * Replaces the whole counterSignature attribute with the given store, keeping every other
     * unsigned attribute.
     */
    private static SignerInformation setCounterSigners(
            SignerInformation signerInformation,
            SignerInformationStore counterSigners)
    {
        AttributeTable unsignedAttr = signerInformation.getUnsignedAttributes();
        ASN1EncodableVector v;
        if (unsignedAttr == null) {
            v = new ASN1EncodableVector();
        } else {
            // The old attribute is removed first so only one counterSignature attribute remains
            // after the add below.
            unsignedAttr = unsignedAttr.remove(CMSAttributes.counterSignature);
            v = unsignedAttr.toASN1EncodableVector();
        }
        ASN1EncodableVector sigs = new ASN1EncodableVector();
        Iterator it = counterSigners.getSigners().iterator();
        while (it.hasNext()) {
            SignerInformation inf = (SignerInformation)it.next();
            sigs.add(inf.toASN1Structure());
        }
        // All countersigners go into a single attribute as one SET.
        v.add(new Attribute(
                CMSAttributes.counterSignature, new DERSet(sigs)));

        AttributeTable newUnsignedAttr = new AttributeTable(v);
        return SignerInformation.replaceUnsignedAttributes(signerInformation, newUnsignedAttr);
    }
}
