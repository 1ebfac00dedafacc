/*
 * Keeps one process-wide map of CA certificates, keyed so that a certificate's issuer can be found
 * from the certificate itself. addCertificate keys each CA by the hex of its Subject Key
 * Identifier, or by its RFC1779 subject name when that extension is absent. getIssuerCertificate
 * builds the same kind of key from the Authority Key Identifier or the issuer name, so both sides
 * must use the same form. The map can be exported as a CertStore or KeyStore, and it can be saved
 * or restored with Java serialization.
 */
package com.lanvolin.disigon.sdk;

import com.ugos.util.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.x509.AuthorityKeyIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.jce.provider.X509CertificateObject;

/**
 * This class is used to store a number of CA certificates.
 */

public class CACertStore {

	/**
	 * Created lazily on the first getInstance call and shared by every caller, including
	 * CRLClient.
	 */
	private static CACertStore certStore = null;

	/**
	 * The key is the SKI hex string or the subject name, so adding a second certificate with the
	 * same key replaces the first.
	 */
	private HashMap<String,X509Certificate> certMap = new HashMap<>();

	/**
	 * Only these classes may appear in a stream passed to read. An X509Certificate serializes
	 * through Certificate$CertificateRep, which carries a type string and the encoded bytes as
	 * byte[], so these four classes cover a saved map.
	 */
	private static final Set<String> STORED_CLASSES = new HashSet<>(Arrays.asList(
			HashMap.class.getName(),
			String.class.getName(),
			"java.security.cert.Certificate$CertificateRep",
			byte[].class.getName()));

	public static CACertStore getInstance(){
		if(certStore == null) certStore = new CACertStore();
		return certStore;
	}

	private CACertStore(){

	}

	/**
	 * Parsing and encoding failures are caught and printed, so the certificate is simply not added
	 * and the declared exceptions never leave this body.
	 */
	public void addCertificate(X509Certificate cacert) throws  CertificateParsingException, CertificateEncodingException{
		String name;
		try{
			X509CertificateHolder certificateHolder = new X509CertificateHolder(cacert.getEncoded()) ;
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions( certificateHolder.getExtensions());

			if(ski != null) name = Encoder.bytesToHexString(ski.getKeyIdentifier());
			else name = cacert.getSubjectX500Principal().getName("RFC1779");

			certMap.put(name, cacert);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a SpongyCastle copy of the stored issuer. It returns null when no key matches, when
	 * the stored certificate has the same serial number as cert, or when any step throws.
	 */
	@SuppressWarnings("deprecation")
	X509CertificateObject getIssuerCertificate(X509Certificate cert){
		X509CertificateObject certobj = null;
		String name;
		try{
			X509CertificateHolder certificateHolder = new X509CertificateHolder(cert.getEncoded()) ;
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions( certificateHolder.getExtensions());

			if(aki != null)
				name = Encoder.bytesToHexString(aki.getKeyIdentifier());
			else
				name = cert.getIssuerX500Principal().getName("RFC1779");

			X509Certificate certificate = certMap.get(name);
			if(certificate == null){
				return certobj;
			}

			if(certificate.getSerialNumber().equals(cert.getSerialNumber())) return null; //Cert is self signed
			else{
				Certificate parsedCert = Certificate.getInstance(ASN1Primitive.fromByteArray(certificate.getEncoded()));
				certobj = new  X509CertificateObject(parsedCert);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return certobj;
	}

	public int getCertificateCount(){
		return certMap.size();
	}

	public ArrayList<X509Certificate> getCertificates(){
		// A new list is built on each call, in HashMap order, so callers may change it without
		// affecting the store.
		if(certMap.size() > 0) return new ArrayList<>(certMap.values());
		
		return new ArrayList<>();
	}

	public CertStore toCertStore() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(getCertificates()));
	}

	public KeyStore toKeyStore() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException{
		// The keystore is loaded with a null stream, so it starts empty. Each certificate gets a
		// fresh random UUID alias, so the aliases differ from one call to the next.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, "password".toCharArray());

		for(X509Certificate certificate: getCertificates()){
			keyStore.setCertificateEntry(UUID.randomUUID().toString(), certificate);
		}

		return keyStore;
	}

	public void save(OutputStream outs) throws IOException{
		ObjectOutputStream oos = new ObjectOutputStream(outs);
		oos.writeObject(certMap);
		oos.close();
	}

	@SuppressWarnings("unchecked")
	public void read(InputStream ins) throws IOException, ClassNotFoundException{
		ObjectInputStream ois = new ObjectInputStream(ins) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!STORED_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in certificate store");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in certificate store");
			}
		};
		certMap = (HashMap<String,X509Certificate>) ois.readObject();
		ois.close();
	}
}
