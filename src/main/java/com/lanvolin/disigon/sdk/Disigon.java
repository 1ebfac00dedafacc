package com.lanvolin.disigon.sdk;

/**
 * The base Disigon class. Stores the license information and global settings and holds the version number
 */
public class Disigon {

	private Disigon(){
	}
	
	static String productKey;
	static String licensee;
	
	public static String VERSION = "1.0.20";
	
	/**
	 * This method can be used to set some licensee and productkey information 
	 * @param licensee The label of the licensee
	 * @param productKey The product key
	 */
	public static void setLicense(String licensee, String productKey){
		Disigon.licensee = licensee;
		Disigon.productKey = productKey; 
	}
	
	private static boolean addCACertificate = true;

	public static boolean isAddCACertificate() {
		return addCACertificate;
	}

	public static void setAddCACertificate(boolean addCACertificate) {
		Disigon.addCACertificate = addCACertificate;
	}
	

	
}
