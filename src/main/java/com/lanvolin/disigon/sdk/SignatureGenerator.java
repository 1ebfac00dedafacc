/*
 * Builds a CMS SignedData through Spongy Castle's generator, while a SignatureEngine produces the
 * signature value. sign gathers the signer certificate, optionally its issuers from CACertStore,
 * and, when adding a signature, the certificates of the earlier P7M. It then sets the signed
 * attributes and lets EngineContentSigner pass the bytes to be signed to the engine. It can add a
 * time-stamp over the new signature value and place the new signer after the earlier ones before
 * encoding. A SignatureException thrown by the engine crosses the generator wrapped in
 * RuntimeOperatorException and is unwrapped again in sign.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.IssuerSerial;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.RuntimeOperatorException;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.util.CollectionStore;

/**
 * Builds CMS and CAdES SignedData structures (SHA-256 with RSA) whose signature value comes from a
 * SignatureEngine.
 */
public class SignatureGenerator {

    /**
     * Registers Spongy Castle's provider ("SC") when it is not registered yet.
     */
    public SignatureGenerator() {
        // The check stops a second instance from being added; XAdESVerifier's chain check asks for
        // this provider by the name "SC".
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Signs data and returns the CMS ContentInfo.
     *
     * @param cades adds the signingCertificateV2 signed attribute
     * @param detached leaves the content out
     * @param multisignature when data is a P7M with content, adds the new signer beside its signers
     * @param tsaClient when not null, adds a time-stamp token over the signature value
     */
    public ContentInfo sign(byte[] data, SignatureEngine engine, boolean cades, boolean detached, boolean multisignature, TSAClient tsaClient)
            throws SignatureException, IOException, TSPException {
        // The public entry always builds an ordinary signature, never a countersignature, so
        // contentType stays among the signed attributes.
        return sign(data, engine, cades, detached, multisignature, tsaClient, false);
    }

    /**
     * @param counterSignature leaves out the contentType attribute, which a countersignature must not
     * hold (RFC 5652, 11.4)
     */
    ContentInfo sign(byte[] data, SignatureEngine engine, boolean cades, boolean detached, boolean multisignature, TSAClient tsaClient,
            boolean counterSignature) throws SignatureException, IOException, TSPException {
        // Fetching the certificate first means a missing certificate ends the call before anything
        // is built; with a P11SignatureEngine this call is also the first token search.
        X509CertificateHolder certificate = engine.getCertificate();
        // When multisignature is set but data is not a SignedData with content, attachedP7M
        // returns null. For example, plain PDF bytes are then signed as the content itself,
        // exactly as when multisignature is false.
        CMSSignedData previous = multisignature ? attachedP7M(data) : null;
        // When there is an earlier P7M, the new signer signs its inner content rather than the P7M
        // bytes, so every signer covers the same content.
        byte[] content = previous == null ? data : (byte[]) previous.getSignedContent().getContent();

        // The signer's own certificate goes first; issuers and earlier certificates follow it.
        List<X509CertificateHolder> certificates = new ArrayList<>();
        certificates.add(certificate);
        try {
            if (Disigon.isAddCACertificate()) {
                // Converted to a JCA certificate because the CACertStore lookup takes and returns
                // java.security.cert.X509Certificate.
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
                // The loop walks up issuer by issuer and stops at the first certificate for which
                // the store returns null.
                for (X509Certificate issuer = CACertStore.getInstance().getIssuerCertificate(cert); issuer != null;
                     issuer = CACertStore.getInstance().getIssuerCertificate(issuer))
                    certificates.add(new X509CertificateHolder(issuer.getEncoded()));
            }
            // getMatches(null) returns every certificate of the earlier P7M; contains relies on
            // the holders' equals, so certificates already listed are skipped.
            if (previous != null)
                for (Object cert : previous.getCertificates().getMatches(null))
                    if (!certificates.contains(cert))
                        certificates.add((X509CertificateHolder) cert);

            // The digest calculator provider computes the content digest for the messageDigest
            // attribute.
            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
            // The default generator adds contentType, signingTime and messageDigest on top of this
            // base table. The base table is either empty or holds only signingCertificateV2 when
            // cades is set.
            DefaultSignedAttributeTableGenerator attributes = new DefaultSignedAttributeTableGenerator(
                    cades ? new AttributeTable(signingCertificateV2(certificate)) : new AttributeTable(new Hashtable<>()));
            // AttributeTable.remove returns a new table without contentType; the lambda captures
            // counterSignature, so one builder serves both kinds of signature.
            builder.setSignedAttributeGenerator(parameters -> counterSignature
                    ? attributes.getAttributes(parameters).remove(CMSAttributes.contentType) : attributes.getAttributes(parameters));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signer info generator writes the DER encoding of the signed attributes into
            // EngineContentSigner's stream and then asks it for the signature, so the engine signs
            // those attributes rather than the content.
            generator.addSignerInfoGenerator(builder.build(new EngineContentSigner(engine), certificate));
            generator.addCertificates(new CollectionStore<>(certificates));
            // The content is encapsulated only when detached is false.
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), !detached);

            // The generator was given a single signer, so the first signer is the new one.
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            if (tsaClient != null) {
                // The time-stamp covers the new signature value. The token's SignedData goes into
                // an unsigned attribute under SignatureHelper.szTimestampTokenOID, which replaces
                // the new signer's unsigned attributes; it had none.
                Attribute timestamp = new Attribute(new ASN1ObjectIdentifier(SignatureHelper.szTimestampTokenOID),
                        new DERSet(tsaClient.getTimeStampToken(signer.getSignature()).toCMSSignedData().toASN1Structure()));
                signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(timestamp));
            }
            List<SignerInformation> signers = new ArrayList<>();
            // The earlier signers keep their order and the new signer goes last.
            if (previous != null)
                signers.addAll(previous.getSignerInfos().getSigners());
            signers.add(signer);
            // read back from its encoding, as every P7M the SDK reads: signingTime is then a UTCTime
            return ContentInfo.getInstance(CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded());
        } catch (RuntimeOperatorException ex) {
            // Unwraps what EngineContentSigner wrapped, so the engine's own code, such as
            // ERROR_PRIVATE_KEY_NOT_FOUND, reaches the caller.
            if (ex.getCause() instanceof SignatureException)
                throw (SignatureException) ex.getCause();
            throw new SignatureException(SignatureException.ERROR_SIGNATURE_EXCEPTION, ex.getMessage());
        } catch (CMSException | OperatorCreationException | GeneralSecurityException ex) {
            // These failures all become ERROR_SIGNATURE_EXCEPTION; IOException and TSPException
            // reach the caller unchanged.
            throw new SignatureException(SignatureException.ERROR_SIGNATURE_EXCEPTION, ex.getMessage());
        }
    }

    /**
     * @return data as a SignedData when it is one that holds its content, else null
     */
    private static CMSSignedData attachedP7M(byte[] data) {
        try {
            // Any parse failure yields null, so input that is not CMS is treated as plain content.
            CMSSignedData p7m = new CMSSignedData(data);
            // A detached SignedData has no content to sign again, so it counts as not a P7M here.
            return p7m.getSignedContent() == null ? null : p7m;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The ESS signingCertificateV2 attribute: the SHA-256 hash, issuer and serial number of the certificate.
     */
    private static Attribute signingCertificateV2(X509CertificateHolder certificate) throws IOException, GeneralSecurityException {
        // The hash covers the whole DER certificate, as ESSCertIDv2 uses it with the default
        // SHA-256 algorithm.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        // The issuer is given as a directoryName GeneralName together with the serial number.
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())), certificate.getSerialNumber());
        return new Attribute(new ASN1ObjectIdentifier(SignatureHelper.szIdAASigningCertificateV2OID),
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial))));
    }

    /**
     * Hands the bytes to be signed to the engine.
     */
    private static class EngineContentSigner implements ContentSigner {
        private final SignatureEngine engine;
        /**
         * Collects every byte the generator writes and is never reset, so each signature needs a
         * new instance; sign creates a new one on each call.
         */
        private final ByteArrayOutputStream toSign = new ByteArrayOutputStream();

        EngineContentSigner(SignatureEngine engine) {
            this.engine = engine;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // Must name the algorithm every SignatureEngine uses, SHA-256 with RSA, or the
            // algorithm in the signer info would not match the value.
            return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        }

        @Override
        public OutputStream getOutputStream() {
            return toSign;
        }

        @Override
        public byte[] getSignature() {
            try {
                return engine.sign(toSign.toByteArray());
            } catch (SignatureException ex) {
                // getSignature cannot throw checked exceptions, so the SignatureException is
                // wrapped here and unwrapped in sign.
                throw new RuntimeOperatorException(ex.getMessage(), ex);
            }
        }
    }
}
