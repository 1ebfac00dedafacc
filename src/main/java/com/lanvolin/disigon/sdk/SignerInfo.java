package com.lanvolin.disigon.sdk;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.util.Store;

/**
 * Utility class to manage PKCS#7 signatures
 */
public class SignerInfo {
	private P7MDocument parent;
	private SignerInformation signerInformation;
	
	private SignerInfo() 
	{
		
	}
	
	SignerInfo( P7MDocument parent, SignerInformation signerInformation) 
	{
		this.parent = parent;
		this.signerInformation = signerInformation;
	}
	
	SignerInformation getSignerInformation()
	{
		return signerInformation;
	}
	
	/**
	 * Gets the number of counter signatures of this signature
	 * @return the number of counter signatures
	 */
	public int getCounterSignaturesCount()
	{
		return signerInformation.getCounterSignatures().size();
	}
	
	/**
	 * Gets the counter signature indexed by the i parameter
	 * @param i the countersignature index
	 * @return as SignerInfo instance
	 */
	public SignerInfo getCounterSignature(int i)
	{
		// A new SignerInfo with the same parent is built on each call, so counter-signer
		// certificates are searched in the parent document's store.
		Object[] countersignatures = signerInformation.getCounterSignatures().getSigners().toArray();
		return new SignerInfo( parent, (SignerInformation)countersignatures[i] );
	}
	
	/**
	 * Gets the certificate used to produce this signature
	 * @return a X509Certificate object
	 * @throws SignatureException
	 */
	public X509Certificate getSignerCertificate() throws SignatureException
	{
		try
		{
			// A missing certificate makes certHolder null; the resulting NPE comes out as a
			// SignatureException.
			X509CertificateHolder certHolder = SignatureHelper.getCertificate(signerInformation, parent.getCertificateStore());
			byte[] content = certHolder.getEncoded();
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(content));
			return cert;
		}
		catch( Exception e )
		{
			throw new SignatureException( SignatureException.ERROR_CERTIFICATE_EXCEPTION, e.getMessage());
		}		
	}
	
	/**
	 * Verify the integrity of this signature against the current system data/time
	 * @return a SignatureVerificationStatus object
	 * @throws SignatureException
	 */
	public SignatureVerificationStatus verify() throws SignatureException
	{
		return verify(null);
	}
	
	/**
	 * Verify the integrity of this signature against a given data/time
	 * @param date the data/time to verify the signature against
	 * @throws SignatureException 
	 */
	public SignatureVerificationStatus verify( Date date ) throws SignatureException
	{
		try {
			Store cmsCertificates = parent.getSignedData().getCertificates();
			return SignatureHelper.verify(signerInformation, cmsCertificates, date);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException( SignatureException.ERROR_VERIFY, e.getMessage());
		} 
	}
	
	/**
	 * Gets the signature signing time
	 * @return A Date object containing the signature signing time
	 */
	public Date getSigningTime()
	{
		try
		{
			AttributeTable attrTable = signerInformation.getSignedAttributes();
			Attribute signTime = attrTable.get(CMSAttributes.signingTime);
			ASN1UTCTime time = ASN1UTCTime.getInstance(signTime.getAttrValues().getObjectAt(0));
			return time.getDate();
		}
		catch(NullPointerException e)
		{
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Check if there is a time-stamp token in this signature
	 * @return true if a time-stamp token exists, otherwise false
	 */
	public boolean hasTimeStampToken() 
	{
		return SignatureHelper.hasTimeStampToken(signerInformation);
	}
	
	/**
	 * Verify the time-stamp token
	 * @return a SignatureVerificationStatus object
	 * @throws SignatureException
	 */
	public SignatureVerificationStatus verifyTimeStampToken() throws SignatureException 
	{
		try {
			TimeStampToken tst = SignatureHelper.getTimeStampToken(signerInformation);
			// The timestamp's own certificates are used rather than the document's, and the check
			// always runs at the current time; no token makes tst null and gives a
			// SignatureException.
			Store cmsCertificates = tst.getCertificates();
			return SignatureHelper.verifyTimeStampToken( signerInformation, cmsCertificates, new Date() );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new SignatureException( SignatureException.ERROR_BAD_TIMESTAMP_TOKEN, e.getMessage());
		}
	}
	
	/**
	 * Gets the information contained in a time-stamp token
	 * @return a TimeStampInfo object
	 * @throws SignatureException
	 */
	public TimeStampInfo getTimeStampInfo() throws SignatureException 
	{
		try {
			TimeStampToken tst = SignatureHelper.getTimeStampToken(signerInformation);
			return new TimeStampInfo(tst);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new SignatureException( SignatureException.ERROR_BAD_TIMESTAMP_TOKEN, e.getMessage());
		}
	}
}
