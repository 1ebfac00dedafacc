package com.lanvolin.disigon.sdk;

/**
 * This class is simply some kind of handle to a certificate and its private key.
 * (ID can basically be any type of object)
 */

public class CertReference {
	public Object id;
	public byte[] rawValue;
	public Object privKeyRef;
	
	
	@Override
	public String toString() {
		return "CertReference [id=" + id + ", rawValue=" + rawValue + ", privKeyRef=" + privKeyRef + "]";
	}
	
	

}
