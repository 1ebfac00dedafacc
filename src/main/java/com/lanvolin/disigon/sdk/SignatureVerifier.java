package com.lanvolin.disigon.sdk;

import com.lanvolin.disigon.sdk.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class to verify signature status information on a document: P7M or PDF.
 */
public class SignatureVerifier {
	private ArrayList<SignerInfo> signerInfoList = new ArrayList<SignerInfo>();

	/**
	 * Create a {@link SignatureVerifier} object from a byte array containing a P7M or PDF document.
	 * @param signedContent A byte array containing a P7M or PDF document.
	 * @return A {@link SignatureVerifier} object used for signatures verification.
	 * @throws IOException
	 * @throws SignatureException
	 */
	public static SignatureVerifier createSignatureVerifier(byte[] signedContent) throws IOException, SignatureException {
		return new SignatureVerifier( signedContent );
	}
	
	/**
	 * Create a {@link SignatureVerifier} object from a file containing a P7M or PDF document.
	 * @param signedFile A file object containing a P7M or PDF document.
	 * @return A {@link SignatureVerifier} object used for signatures verification.
	 * @throws IOException
	 * @throws SignatureException
	 */
	public static SignatureVerifier createSignatureVerifier( File signedFile ) throws IOException, SignatureException {
		// The stream is read fully into memory by the constructor before it is closed.
		try (FileInputStream fins = new FileInputStream(signedFile)) {
			return new SignatureVerifier( fins );
		}
	}
	
	/**
	 * Create a {@link SignatureVerifier} object from a stream containing a P7M or PDF document.
	 * @see SignatureVerifier
	 * @param ins A stream object containing a P7M or PDF document.
	 * @return A {@link SignatureVerifier} object used for signatures verification.
	 * @throws IOException
	 * @throws SignatureException
	 */
	public static SignatureVerifier createSignatureVerifier( InputStream ins ) throws IOException, SignatureException {
		return new SignatureVerifier( ins );
	}
	
	private SignatureVerifier( byte[] signedContent ) throws IOException, SignatureException {
		init( signedContent );
	}
	
	private SignatureVerifier( InputStream signedStream ) throws IOException, SignatureException {
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		FileUtil.copy(signedStream, bouts);
		init( bouts.toByteArray() );
	}
	
	private void init( byte[] signedContent ) throws IOException, SignatureException {
		
		// Only the first 50 bytes at most are inspected.
		String header = new String(signedContent, 0, Math.min(50, signedContent.length));	
		if ( header.contains("%PDF") )
		{	// signature type is PDF
			extractSignaturesFromPDF(signedContent);			
		}
		else if ( header.contains("<?xml") )
		{	// signature type is XAdES
			throw new RuntimeException("To verify a XAdES document use the class XAdESVerifier");
		}		
		else
		{	// signature type is PKCS#7
			// Anything that is neither PDF nor XML is treated as PKCS#7.
			extractSignaturesFromP7M( signedContent );	
		}
		
	}
	
	private void extractSignaturesFromPDF( byte[] signedContent ) throws IOException, SignatureException {		
		PAdESVerifier verifier = new PAdESVerifier();
		int signatures = verifier.load(signedContent);
		for ( int i=0; i<signatures; i++ )
		{
			// Only the first signer of each PDF signature is listed.
			signerInfoList.add( verifier.getSignature(i).getSignerInfo(0) );	
		}				
		verifier.close();
	}
	
	@SuppressWarnings("unchecked")
	private void extractSignaturesFromP7M( byte[] signedContent ) throws IOException, SignatureException {
		P7MDocument p7m = P7MDocument.fromByteArray( signedContent );
		int signatures = p7m.getSignersCount();
		for ( int i=0; i<signatures; i++ )
		{
			SignerInfo signerInfo = p7m.getSignerInfo(i);
			signerInfoList.add(signerInfo);
		}		
		
		// the signed content may itself be a signed PDF or a nested P7M
		byte[] plaintext = p7m.getPlainText();
		// Signers from the inner document are appended after those of the outer P7M, so indexes
		// run outer first.
		if( plaintext != null && plaintext.length >= 4 )
		{
			String header = new String(plaintext, 0, 4);
			if( "%PDF".equalsIgnoreCase(header) )
			{
				extractSignaturesFromPDF(plaintext);
			}
			else if( plaintext[0] == 0x30 && (plaintext[1] & 0x80) != 0 )
			{
				extractSignaturesFromP7M(plaintext);
			}
		}
	}
		
	/**
	 * Get the number of signatures contained in the document. 
	 * @return An integer value equals to the numbers of signatures.
	 */
	public int getNumberOfSignatures()
	{
		return signerInfoList.size();
	}
	
	/**
	 * Get a list of the signature contained in the document.
	 * @return A list of {@link SignerInfo}
	 */
	public List<SignerInfo> getSignatures()
	{
		// The internal list itself is returned, so changes by the caller affect later index
		// lookups.
		return signerInfoList;
	}
	
	/**
	 * Request the verification of the signature identified by the range <code>index</code>, against the current system date/time.
	 * @param index Signature index
	 * @return A {@link SignatureVerificationStatus} object.
	 * @throws SignatureException 
	 */
	public SignatureVerificationStatus verifySignature( int index ) throws SignatureException
	{	
		return signerInfoList.get(index).verify();
	}
	
	/**
	 * Request the verification of the signature identified by the range <code>index</code>, against the date/time given by <code>date</code> parameter.
	 * @param index Signature index
	 * @param date Date/time to check the signature against.
	 * @return A {@link SignatureVerificationStatus} object.
	 * @throws SignatureException 
	 */
	public SignatureVerificationStatus verifySignature( int index, Date date ) throws SignatureException
	{
		return signerInfoList.get(index).verify(date);
	}
	
	/**
	 * Checks if any signature is time-stamped
	 * @return Return true if any signature is time-stamped.
	 * @throws SignatureException 
	 */
	public boolean hasTimeStamp() throws SignatureException 
	{
		for ( SignerInfo si : signerInfoList )
		{
			if ( si.hasTimeStampToken() )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks is the <code>index</code> signature is time-stamped
	 * @param index Signature index to be verified
	 * @return Return true if the signature is time-stamped.
	 * @throws SignatureException 
	 */
	public boolean hasTimeStamp( int index ) throws SignatureException 
	{
		SignerInfo si = signerInfoList.get(index);
		return si.hasTimeStampToken();
	}
	
	/**
	 * Checks if any signature is counter-signed
	 * @return Return true if any signature is counter-signed.
	 * @throws SignatureException 
	 */
	public boolean hasCounterSignature() throws SignatureException 
	{
		for ( SignerInfo si : signerInfoList )
		{
			if ( si.getCounterSignaturesCount() > 0 )
			{
				return true;
			}
		}
		return false;
	}
}
