/*
 * Reads the Key Usage and QC Statements extensions from DER-encoded certificates. getKeyUsage
 * names each usage bit that is set, isForSignature and isForAuthentication each test one bit, and
 * isQualified requires isForSignature before scanning the QC statements. Each method catches parse
 * errors, prints them, and returns an empty or partial list, or false.
 */
package com.lanvolin.disigon.sdk;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CertificateHolder;

/**
 * This class provides a few functions to determine values for some X509 extension
 */
public class CertHelper {


    /**
     * Returns the Key Usage field as a list of Strings.
     *
     * @param dataCert DER formatted X.509 Certificate
     * @return A list of strings for Key Usage representing the internal bit values
     * {Non Repudiation, Digital Signature, Key Agreement, Data Encipherment
     * Key Encipherment, Crl Sign, Decipher Only, Encipher Only, Key Cert Sign}
     */

    public static List<String> getKeyUsage(byte[] dataCert) {
        ArrayList<String> keyUsageList = new ArrayList<>();
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions exts = certHolder.getExtensions();
            if (exts != null) {
                KeyUsage ku = KeyUsage.fromExtensions(exts);
                if (ku != null) {
                    // The first byte of the bit string holds the first eight usage bits. For 0xC0,
                    // both Non Repudiation (0x40) and Digital Signature (0x80) are added, with Non
                    // Repudiation first because the checks run in this fixed order.
                    int bits = ku.getBytes()[0] & 0xFF;
                    if ((bits & KeyUsage.nonRepudiation) == KeyUsage.nonRepudiation)
                        keyUsageList.add("Non Repudiation");
                    if ((bits & KeyUsage.digitalSignature) == KeyUsage.digitalSignature)
                        keyUsageList.add("Digital Signature");
                    if ((bits & KeyUsage.keyAgreement) == KeyUsage.keyAgreement)
                        keyUsageList.add("Key Agreement");
                    if ((bits & KeyUsage.dataEncipherment) == KeyUsage.dataEncipherment)
                        keyUsageList.add("Data Encipherment");
                    if ((bits & KeyUsage.keyEncipherment) == KeyUsage.keyEncipherment)
                        keyUsageList.add("Key Encipherment");
                    if ((bits & KeyUsage.cRLSign) == KeyUsage.cRLSign)
                        keyUsageList.add("CRL Sign");
                    // Decipher Only lies outside the first byte, so it is tested through hasUsages
                    // rather than against the masked byte.
                    if (ku.hasUsages(KeyUsage.decipherOnly))
                        keyUsageList.add("Decipher Only");
                    if ((bits & KeyUsage.encipherOnly) == KeyUsage.encipherOnly)
                        keyUsageList.add("Encipher Only");
                    if ((bits & KeyUsage.keyCertSign) == KeyUsage.keyCertSign)
                        keyUsageList.add("Key Cert Sign");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return keyUsageList;
    }

    /**
     * Returns true only when the Non Repudiation bit is set, so Digital Signature alone gives
     * false. A missing extension or unparsable input also gives false.
     */
    public static boolean isForSignature(byte[] dataCert) {
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions exts = certHolder.getExtensions();
            if (exts == null) {
                return false;
            }
            KeyUsage ku = KeyUsage.fromExtensions(exts);
            if (ku == null) {
                return false;
            }
            int bits = ku.getBytes()[0] & 0xFF;
            if ((bits & KeyUsage.nonRepudiation) != KeyUsage.nonRepudiation) {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Returns true only when the Key Encipherment bit (0x20 in the first byte) is set; other bits
     * are ignored.
     */
    public static boolean isForAuthentication(byte[] dataCert) {
        try {
            X509CertificateHolder certHolder = new X509CertificateHolder(dataCert);
            Extensions exts = certHolder.getExtensions();
            if (exts == null) {
                return false;
            }
            KeyUsage ku = KeyUsage.fromExtensions(exts);
            if (ku == null) {
                return false;
            }
            int bits = ku.getBytes()[0] & 0xFF;

            if ((bits & KeyUsage.keyEncipherment) != KeyUsage.keyEncipherment) {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;

    }

    public static boolean isQualified(byte[] dataCert) {
        try {

            // Checked first, so a certificate without Non Repudiation is never reported as
            // qualified, even if it carries QC statements.
            if (!isForSignature(dataCert)) {
                return false;
            }
            ASN1Sequence certDER = (ASN1Sequence) ASN1Sequence.fromByteArray(dataCert);
            X509CertificateStructure certs = X509CertificateStructure.getInstance(certDER);
            TBSCertificateStructure tbsCert = certs.getTBSCertificate();

            // The certificate is parsed again with the older structure classes to reach the QC
            // Statements extension. isForSignature has already shown that extensions exist, and a
            // missing QC extension gives false.
            X509Extension qcExtension = tbsCert.getExtensions().getExtension(X509Extensions.QCStatements);

            if (qcExtension == null) {
                return false;
            }
            // The extension's octets hold a SEQUENCE of QCStatement. The loop returns true at the
            // first statement whose id equals the one compared below, and false if none matches.
            ASN1Sequence qcStatementSeq = (ASN1Sequence) ASN1Sequence.fromByteArray(qcExtension.getValue().getOctets());
            for (Enumeration en = qcStatementSeq.getObjects(); en.hasMoreElements(); ) {
                QCStatement qcstat = QCStatement.getInstance(en.nextElement());
                if (qcstat.getStatementId().getId().equals("0.4.0.1862.1.1")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }


}
