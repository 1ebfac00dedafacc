/*
 * Checks one CMS signer and reports which checks passed as a set of bit flags. verify finds the
 * signer's certificate in the given store, then runs separate checks: validity at a date, the
 * qualified-certificate statement, the digest algorithm, the issuer chain from CACertStore,
 * revocation via OCSP then CRL, signed-attribute presence and the signature itself. Each passing
 * check ORs one flag into the bitmask, which is returned in a SignatureVerificationStatus together
 * with the certificate, the digest OID and the revocation status. The time-stamp and
 * countersignature helpers extract an inner SignerInformation and feed it back through verify. A
 * check that fails or throws usually just leaves its flag clear, so a failed check and a skipped
 * one look the same.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.selector.X509CertificateHolderSelector;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.provider.X509CertificateObject;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.Store;
import org.spongycastle.x509.NoSuchStoreException;
import org.spongycastle.x509.X509Store;

public class SignatureHelper {
	/**
	 * Dotted OID strings: the digest OID is compared as a plain string, and the attribute OIDs are
	 * wrapped in ASN1ObjectIdentifier to look up attributes.
	 */
	public static final String szIdAASigningCertificateV2OID = "1.2.840.113549.1.9.16.2.47";
	public static final String szSHA256OID = "2.16.840.1.101.3.4.2.1";
	public static final String szSHA1OID = "1.3.14.3.2.26";
	public static final String szContentTypeOID = "1.2.840.113549.1.9.3";
	public static final String szDataOID = "1.2.840.113549.1.7.1";
	public static final String szMessageDigestOID = "1.2.840.113549.1.9.4";
	public static final String szSigningTimeOID = "1.2.840.113549.1.9.5";
	public static final String szSha256WithRsaEncryptionOID = "1.2.840.113549.1.1.11";
	public static final String szSignedDataOID = "1.2.840.113549.1.7.2";
	public static final String szCounterSignatureOID = "1.2.840.113549.1.9.6";
	public static final String szCrlDistributionPointsOID = "2.5.29.31";
	public static final String szTimestampTokenOID = "1.2.840.113549.1.9.16.2.14";
	public static final String szAuthorityInfoAccess = "1.3.6.1.5.5.7.1.1";
	public static final String szMethodOCSP = "1.3.6.1.5.5.7.48.1";
	public static final String szAuthorityKeyIdentifier = "2.5.29.35";
	public static final String szTimeStampDataOID = "1.2.840.113549.1.9.16.1.31";   
	
	/**
	 * Single-bit flags combined into the verification bitmask; test one with (mask & FLAG) != 0.
	 */
	public static final int VERIFIED_CERT_VALIDITY = 0x0001;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_CT = 0x0002;
	public static final int VERIFIED_CRL = 0x0004;
	public static final int VERIFIED_SIGNATURE = 0x0008;
	public static final int VERIFIED_CERTIFICATE_CHAIN = 0x0010;
	public static final int VERIFIED_SHA256 = 0x0020;
	public static final int VERIFIED_CERT_QUALIFIED = 0x0040;
	public static final int VERIFIED_CRL_LOADED = 0x0080;
	public static final int VERIFIED_CRL_REVOKED = 0x0100;
	public static final int VERIFIED_CRL_SUSPENDED = 0x0200;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_MD = 0x0400;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_SC = 0x0800;
	public static final int VERIFIED_CERT_SHA256 = 0x1000;

	
	/**
	 * A null date means "now". If the signer certificate is absent from the store, the result has
	 * bitmask 0 and no certificate. Example: a valid certificate, SHA-256 digest, GOOD revocation
	 * status and a verified signature with no signed attributes give
	 * 0x0001|0x0020|0x0004|0x0080|0x0008 = 0x00AD.
	 */
	static SignatureVerificationStatus verify(SignerInformation si, Store certificates, Date date) 
			throws CMSException, NoSuchStoreException, CertificateException, IOException
	{
		SignatureVerificationStatus verStatus = new SignatureVerificationStatus();
		
		// Matched by the issuer and serial number in the signer identifier.
		X509CertificateHolder certHolder = getCertificate(si, certificates);
		if (certHolder == null)
		{
			return verStatus;
		}
		byte[] content = certHolder.getEncoded();
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		// Re-encoded into a JCA X509Certificate so checkValidity, verify and getPublicKey can be
		// used below.
		X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(content));
		
		if (cert == null)
		{
			return verStatus;
		}
		
		verStatus.setCertificate(cert);
		int bitmask = 0;
		if ( date == null )
			date = new Date();
		
		// check validity
		try {
			// An expired or not-yet-valid certificate only leaves VERIFIED_CERT_VALIDITY clear;
			// the other checks still run.
			cert.checkValidity(date);
			bitmask |= VERIFIED_CERT_VALIDITY;
		} catch ( CertificateExpiredException | CertificateNotYetValidException e) {
		}
		
		// check qualified
		try {
			if (isQualified(cert))
			{
				bitmask |= VERIFIED_CERT_QUALIFIED;
			}
		} catch (CertificateException e) {
			e.printStackTrace();
		}
				
		// check SHA256
		String digestAlgID = si.getDigestAlgOID();
		// Exact string match, so any other digest, SHA-1 included, leaves VERIFIED_SHA256 clear.
		if ( digestAlgID.equals( szSHA256OID ) )
		{
			bitmask |= VERIFIED_SHA256;
		}
		verStatus.setDigestAlgOID(digestAlgID);
		
		// verify chain
		X509CertificateObject caCert = CACertStore.getInstance().getIssuerCertificate(cert);
		if ( caCert != null )
		{
			try
			{	
				X509Certificate currentCert = cert;
				while (caCert != null)
				{
					currentCert.verify(caCert.getPublicKey(), BouncyCastleProvider.PROVIDER_NAME);
					currentCert = caCert;			
									
					caCert = CACertStore.getInstance().getIssuerCertificate(currentCert);
				}		
				bitmask |= VERIFIED_CERTIFICATE_CHAIN;
			} 
			catch (InvalidKeyException e1) {
				e1.printStackTrace();
			}
			catch (CertificateException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (NoSuchProviderException e1) {				
				e1.printStackTrace();
			} catch (java.security.SignatureException e1) {
				e1.printStackTrace();
			}
		}
					
		// verify CRL / OCSP
		RevocationStatus revStatus = verifyStatus(cert, date);
		// Only GOOD and REVOKED set flags. GOOD gives VERIFIED_CRL plus VERIFIED_CRL_LOADED
		// (0x0084). REVOKED gives VERIFIED_CRL_LOADED plus VERIFIED_CRL_REVOKED (0x0180) without
		// VERIFIED_CRL. Any other status sets none of them.
		switch ( revStatus.getStatus() )
		{
		case P7MDocument.REVOCATION_STATUS_GOOD:
			// cert is OK, no revoke or suspension
			bitmask |= VERIFIED_CRL;	
			bitmask |= VERIFIED_CRL_LOADED;
			break;
		case P7MDocument.REVOCATION_STATUS_REVOKED:
			// cert is revoked
			bitmask |= VERIFIED_CRL_LOADED;
			bitmask |= VERIFIED_CRL_REVOKED;
			break;	
		}	
		verStatus.setRevocationStatus(revStatus);
		
		// verify signed attributes
		AttributeTable attributes = si.getSignedAttributes();
		// Only the presence of each attribute is checked here, not its value.
		if ( attributes != null )
		{
			Attribute attribute = attributes.get(new ASN1ObjectIdentifier(szMessageDigestOID));
			if ( attribute != null )
			{
				bitmask |= VERIFIED_SIGNED_ATTRIBUTE_MD;
			}
			attribute = attributes.get(new ASN1ObjectIdentifier(szContentTypeOID));
			if ( attribute != null )
			{
				bitmask |= VERIFIED_SIGNED_ATTRIBUTE_CT;			
			}
			attribute = attributes.get(new ASN1ObjectIdentifier(szIdAASigningCertificateV2OID));
			if ( attribute != null )
			{
				bitmask |= VERIFIED_SIGNED_ATTRIBUTE_SC;			
			}
		}
		try {
			// Checks the signature cryptographically with the signer certificate's public key; a
			// false result or an exception leaves VERIFIED_SIGNATURE clear.
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build( cert.getPublicKey() );
			if ( si.verify( verifier ) )
			{
				bitmask |= VERIFIED_SIGNATURE;
			}				
		} catch (CMSException e) {
			e.printStackTrace();
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		}		
		verStatus.setVerificationBitmask(bitmask);
		return verStatus;
	}
	
	/**
	 * Asks OCSP first, using the certificate's authority-information-access URLs, then falls back
	 * to CRLs. I/O and CRL exceptions are printed and swallowed, and the result is never null.
	 */
	public static RevocationStatus verifyStatus( X509Certificate cert, Date date )
	{	
		RevocationStatus revStatus = null;
		try {
			List<String>ocspUrls  = OCSPClient.GetAuthorityInformationAccessOcspUrl(cert);
			// A certificate without OCSP URLs skips straight to the CRL fallback.
			if ( ocspUrls.size() > 0 )
			{
				revStatus = OCSPClient.verifyStatus(ocspUrls, cert, date);	
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		// fall back to CRLs when OCSP gave no answer or an unknown status
		if ( revStatus == null || revStatus.getStatus() == P7MDocument.REVOCATION_STATUS_UNKNOWN )
		{
			try {
				revStatus = CRLClient.verifyCertificateCRLs(cert, date);
			} catch ( Exception ex )
			{
				System.out.println(ex.getMessage());
			}
		}
		// Neither source produced a status, so an UNKNOWN status is returned instead of null.
		if ( revStatus == null)
		{
			// status is unknown 
			revStatus = new RevocationStatus();
			revStatus.setStatus(P7MDocument.REVOCATION_STATUS_UNKNOWN);
		}
		return revStatus;
	}
	
	/**
	 * Re-encodes the certificate to DER and delegates to the byte-array overload.
	 */
	public static boolean isQualified(X509Certificate cert) throws CertificateException, NoSuchStoreException, CMSException 
	{
		return( isQualified(cert.getEncoded()));
	}
	
	/**
	 * Parses the DER certificate and reads its QCStatements extension. Returns true on the first
	 * statement whose id equals the literal below. No extension, or any parse or cast failure
	 * (including a certificate without extensions), is printed and gives false.
	 */
	private static boolean isQualified(byte[] dataCert) {
		try {
			ASN1Primitive certDER = ASN1Primitive.fromByteArray(dataCert);

			X509CertificateStructure certs = X509CertificateStructure.getInstance(certDER);

			TBSCertificateStructure tbsCert = certs.getTBSCertificate();

			X509Extension qcExtension = tbsCert.getExtensions().getExtension(X509Extensions.QCStatements);
			if (qcExtension == null)
				return false;
			// The extension value's octets hold a DER sequence of QCStatement entries.
			DLSequence qcStatementSeq = (DLSequence) ASN1Primitive.fromByteArray(qcExtension.getValue().getOctets());
			Enumeration en = qcStatementSeq.getObjects();
			while (en.hasMoreElements()) {
				QCStatement qcstat = QCStatement.getInstance(en.nextElement());
				if (qcstat.getStatementId().getId().equals("0.4.0.1862.1.1")) {
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return false;
	}
	/**
	 * Builds a selector from the signer's issuer and serial number. Returns the first element of
	 * the matches array, or null when nothing matches.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static X509CertificateHolder getCertificate(
		      SignerInformation signer,
		      Store           cmsCertificates)
	    {
		X509CertificateHolder cert = null;
		
		X509CertificateHolderSelector sel = new X509CertificateHolderSelector(
				signer.getSID().getIssuer(), signer.getSID().getSerialNumber());
		
		Collection certificatesFound = cmsCertificates.getMatches(sel);
		if (!certificatesFound.isEmpty())
		{
			cert = (X509CertificateHolder)certificatesFound.toArray()[0];
		}

		return cert;
	}
	/**
	 * True only when the unsigned attributes exist and contain at least one attribute with
	 * szTimestampTokenOID.
	 */
	@SuppressWarnings("rawtypes")
	static boolean hasTimeStampToken(SignerInformation si)
	{
		AttributeTable attrTable = si.getUnsignedAttributes();
		if ( attrTable == null )
		{
			return false;
		}
		ASN1EncodableVector attrs = attrTable.getAll( new ASN1ObjectIdentifier(szTimestampTokenOID) );
		
		if ( attrs != null && attrs.size() > 0 )
		{
			return true;
		}
		
		return false;
	}
	/**
	 * Takes the first matching attribute and its first value, parsed as a ContentInfo. Returns
	 * null when there are no unsigned attributes or no such attribute.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static TimeStampToken getTimeStampToken(SignerInformation si) throws TSPException, IOException
	{
		AttributeTable attrTable = si.getUnsignedAttributes();
		if ( attrTable == null )
		{
			return null;
		}
		ASN1EncodableVector attrs = attrTable.getAll( new ASN1ObjectIdentifier(szTimestampTokenOID) );
		
		if ( attrs != null && attrs.size() != 0)
		{
			Attribute attr = (Attribute)attrs.get(0);
			ASN1Encodable enc = attr.getAttributeValues()[0];			
			return new TimeStampToken(ContentInfo.getInstance(enc));
		}
		
		return null;
	}
	
	public static SignatureVerificationStatus verifyTimeStampToken(SignerInformation si, Store certificates, Date date) 
			throws TSPException, IOException, CMSException, NoSuchStoreException, CertificateException
	{				
		TimeStampToken tst = getTimeStampToken(si);		
		// Uses the first signer of the timestamp token; a signer with no token makes tst null and
		// this line throws.
		SignerInformation tsaSigner = (SignerInformation)tst.toCMSSignedData().getSignerInfos().getSigners().toArray()[0];
		return verify(tsaSigner, certificates, date);
	}
	
	/**
	 * Verifies the first signer of the token's signed data against the given store and date,
	 * through the same checks as verify.
	 */
	public static SignatureVerificationStatus verifyTimeStampToken(TimeStampToken tst, Store certificates, Date date) 
			throws TSPException, IOException, CMSException, NoSuchStoreException, CertificateException
	{
		SignerInformation tsaSigner = (SignerInformation)tst.toCMSSignedData().getSignerInfos().getSigners().toArray()[0];
		return verify(tsaSigner, certificates, date);
	}
	
	static SignerInformationStore getCountersignatures(SignerInformation si)
	{
		return si.getCounterSignatures();
	}
	static int getCountersignatureCount(SignerInformation si)
	{
		return getCountersignatures(si).size();
	}
	/**
	 * Index i follows the order of the countersignature store's array; an index out of range
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	static SignerInformation getCountersignature(SignerInformation si, int i)
	{
		return (SignerInformation)(si.getCounterSignatures().getSigners().toArray()[i]);		
	}
	/**
	 * Verifies countersignature i with the same checks and date handling as verify.
	 */
	static SignatureVerificationStatus verifyCountersignature(SignerInformation si, int i, X509Store certificates, Date date)throws CMSException, NoSuchStoreException, CertificateException, IOException 
	{
		return verify(getCountersignature(si,i), certificates, date);
	}
}
