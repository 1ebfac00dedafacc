/*
 * Wraps one parsed CMS SignedData structure and exposes its signers, embedded certificates,
 * encapsulated content and encoding, and runs per-signer verification. Instances come only from
 * the static factories. They parse raw bytes (DER, PEM or Base64), a stream or an ASN.1
 * ContentInfo, and all of them end in fromCMS. Every parse failure is turned into a
 * SignatureException. Whole-document verification hands each signer, along with the document's own
 * certificate store, to SignatureHelper and merges the per-signer results into one int.
 */
package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.util.Store;
import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.x509.NoSuchStoreException;

public class P7MDocument {
	/**
	 * Each VERIFIED_ constant is a distinct power of two, so several can be carried in one int and
	 * tested with a bitwise AND.
	 */
	public static final int VERIFIED_CERT_VALIDITY = 1;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_CT = 2;
	public static final int VERIFIED_CRL = 4;
	public static final int VERIFIED_SIGNATURE = 8;
	public static final int VERIFIED_CERTIFICATE_CHAIN = 16;
	public static final int VERIFIED_SHA256 = 32;
	public static final int VERIFIED_CERT_QUALIFIED = 64;
	public static final int VERIFIED_CRL_LOADED = 128;
	public static final int VERIFIED_CRL_REVOKED = 256;
	public static final int VERIFIED_CRL_SUSPENDED = 512;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_MD = 1024;
	public static final int VERIFIED_SIGNED_ATTRIBUTE_SC = 2048;
	public static final int VERIFIED_CERT_SHA256 = 4096;
	/**
	 * Revocation statuses are plain ordinal codes, not bit flags, so they must be compared for
	 * equality rather than masked.
	 */
	public static final int REVOCATION_STATUS_GOOD = 0;
	public static final int REVOCATION_STATUS_REVOKED = 1;
	public static final int REVOCATION_STATUS_SUSPENDED = 2;
	public static final int REVOCATION_STATUS_UNKNOWN = 3;

	private CMSSignedData signedData;

	public static P7MDocument fromByteArray(byte[] cms) throws SignatureException {
		try {
			// A DER-encoded SEQUENCE always begins with tag byte 0x30, so any other first byte is
			// treated as text. An empty array throws here, and the outer catch turns that into the
			// same SignatureException.
			if (cms[0] != 0x30) {
				try {
					// check for pem encoding
					PemReader r = new PemReader(new StringReader(new String(cms)));
					// When the text has no PEM header, readPemObject returns null, so getContent
					// throws and control falls through to the Base64 branch.
					cms = r.readPemObject().getContent();
					r.close();
				} catch (Exception e) {
					// it's not pem, try assume base64 encoded
					cms = Base64.decode(cms);
				}
			}

			// CMSSignedData rejects bytes that are not a valid CMS structure, and that failure is
			// reported with the same code as a bad encoding.
			return P7MDocument.fromCMS(new CMSSignedData(cms));
		} catch (Exception ex) {
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	public static P7MDocument fromInputStream(InputStream ins) throws SignatureException {

		try {
			return P7MDocument.fromCMS(new CMSSignedData(ins));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}

	}

	public static P7MDocument fromContentInfo(ContentInfo contentInfo) throws SignatureException {
		try {
			return P7MDocument.fromCMS(new CMSSignedData(contentInfo));
		} catch (Exception ex) {
			throw new SignatureException(SignatureException.ERROR_INVALID_CMS);
		}
	}

	/**
	 * Package-private, so other SDK classes can wrap an already-built CMSSignedData without
	 * encoding and parsing it again.
	 */
	static P7MDocument fromCMS(CMSSignedData sigData) {
		P7MDocument sdoc = new P7MDocument();
		sdoc.signedData = sigData;
		return sdoc;
	}

	private P7MDocument() {

	}

	public int getSignersCount() {
		return signedData.getSignerInfos().size();
	}

	/**
	 * Each embedded certificate is re-created from its encoding through the JCA X.509
	 * CertificateFactory, so callers receive provider certificates rather than Spongy Castle
	 * objects. A null selector matches every certificate.
	 */
	public Vector<X509Certificate> getCertificates()
			throws CertificateEncodingException, CertificateException, SignatureException {

		Vector<X509Certificate> certificateList = new Vector<X509Certificate>();
		Store certStore;

		try {
			certStore = this.signedData.getCertificates();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}

		Collection certificatesFound = certStore.getMatches(null);

		for (Iterator it = certificatesFound.iterator(); it.hasNext();) {
			// Every store entry is an X509CertificateHolder.
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) it.next());
			certificateList.add(certificate);

		}

		return certificateList;

	}

	Store getCertificateStore() throws CertificateEncodingException, CertificateException, NoSuchStoreException, CMSException {

		return this.signedData.getCertificates();

	}

	public byte[] getPlainText() {

		ContentInfo sdoc = this.signedData.toASN1Structure();
		// Expects attached content: when the encapsulated content is absent, the cast of null
		// succeeds and getOctets throws a NullPointerException.
		return ((ASN1OctetString) SignedData.getInstance(sdoc.getContent()).getEncapContentInfo().getContent()).getOctets();

	}

	public void write(OutputStream outs) throws IOException {
		ASN1OutputStream dos = new ASN1OutputStream(outs);
		// An IOException reaches the caller. The stream is not closed and stays owned by the
		// caller.
		dos.writeObject(this.signedData.toASN1Structure());
	}

	public byte[] toDER() {

		try {
			System.gc();
			// Returns the DER encoding, or null if encoding throws an IOException.
			return this.signedData.toASN1Structure().getEncoded("DER");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	SignerInformationStore getSignerInfos() {

		return this.signedData.getSignerInfos();

	}

	public SignerInfo getSignerInfo(int index) {
		SignerInformationStore signerStore = this.signedData.getSignerInfos();

		// The index follows the order of getSigners(); an index outside 0..getSignersCount()-1
		// throws ArrayIndexOutOfBoundsException.
		return new SignerInfo(this, (SignerInformation) signerStore.getSigners().toArray()[index]);

	}

	public int verify() throws SignatureException {
		return verify(null);
	}

	public int verify(Date date) throws SignatureException {

		try {
			// Flags from all signers are ORed together, so a set bit means at least one signer
			// produced it. With zero signers the result is 0. One failing signer aborts the loop
			// and no partial result is returned.
			int signatureCount = this.signedData.getSignerInfos().size();
			int status = 0;
			for (int i = 0; i < signatureCount; i++)
				status |= verify(i, date).getVerificationBitmask();

			return status;
		} catch (Exception e) {
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}
	}

	public SignatureVerificationStatus verify(int index, Date date) throws SignatureException {

		SignerInformationStore signerStore = this.signedData.getSignerInfos();

		try {
			Store cmsCertificates = signedData.getCertificates();
			SignerInformation si = (SignerInformation) signerStore.getSigners().toArray()[index];
			// The signer is verified together with the certificate store embedded in this same
			// structure, and the date is passed through unchanged.
			return SignatureHelper.verify(si, cmsCertificates, date);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignatureException(SignatureException.ERROR_VERIFY, e.getMessage());
		}

	}

	public boolean isDetached() {
		try {
			// The encapsulated content, not the ContentInfo's, which is the SignedData itself.
			if (SignedData.getInstance(this.signedData.toASN1Structure().getContent()).getEncapContentInfo().getContent() != null)
				return false;
			else
				return true;
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Any exception while reading the structure is reported as detached.
		return true; // content type is unknown ...

    }

    CMSSignedData getSignedData() {
	    return signedData;
    }
}
