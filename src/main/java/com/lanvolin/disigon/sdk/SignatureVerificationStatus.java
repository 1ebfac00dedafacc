/*
 * Mutable result filled by SignatureHelper.verify: the VERIFIED_* bitmask, the signer certificate,
 * the revocation status and the digest OID. If verify returns early because the signer certificate
 * was not found, every field stays at its default of 0 or null.
 */
package com.lanvolin.disigon.sdk;

import java.security.cert.X509Certificate;

public class SignatureVerificationStatus {
	
	private int verificationBitmask;	
	private X509Certificate certificate;
	private RevocationStatus revocationStatus;
	private String digestAlgOID;
	
	public int getVerificationBitmask() {
		return verificationBitmask;
	}
	public void setVerificationBitmask(int verificationBitmask ) {
		this.verificationBitmask = verificationBitmask;
	}
	public X509Certificate getCertificate() {
		return certificate;
	}
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public RevocationStatus getRevocationStatus() {
		return revocationStatus;
	}
	public void setRevocationStatus(RevocationStatus revocationStatus) {
		this.revocationStatus = revocationStatus;
	}
	public String getDigestAlgOID() {
		return digestAlgOID;
	}
	public void setDigestAlgOID(String digestAlgOID) {
		this.digestAlgOID = digestAlgOID;
	}	
}
