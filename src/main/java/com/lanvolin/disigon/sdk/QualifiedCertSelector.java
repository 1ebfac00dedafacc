/*
 * Finds, in a PKCS#11 session, the first certificate that has a matching key object and passes
 * isQualified, and returns its ID and DER value. Certificates are fetched by class, and for each
 * one the key objects with the same CKA_ID are searched. Private keys are searched when the
 * session is logged in and public keys otherwise, and only a private key is kept as privKeyRef.
 * isQualified requires CertHelper.isForSignature and a QCStatements extension that holds the
 * QcCompliance statement.
 */
package com.lanvolin.disigon.sdk;

import com.qequipe.p11.Certificate;
import com.qequipe.p11.P11Attribute;
import com.qequipe.p11.P11Exception;
import com.qequipe.p11.P11Object;
import com.qequipe.p11.P11ObjectCollection;
import com.qequipe.p11.P11Session;
import com.qequipe.p11.X509Certificate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.x509.TBSCertificateStructure;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.qualified.QCStatement;

public class QualifiedCertSelector implements CertSelector{

    @Override
    public CertReference select(Object session) throws SignatureException
    {
        try
        {
            ArrayList<P11Attribute> attrs = new ArrayList<P11Attribute>();
            // CKA_CLASS = CKO_CERTIFICATE
            attrs.add(new P11Attribute(0, Integer.valueOf(1)));
            P11ObjectCollection objects = ((P11Session)session).getObjects();
            List<P11Object> objs = objects.find(attrs, 10);
            
            CertReference certinfo = new CertReference();
            Certificate cert = null;
            List<P11Object> keys = null;
            
            // A null objs means there are no certificates and the loop is skipped; each object is
            // cast to both Certificate and X509Certificate.
            for (int i = 0; (objs != null) && (i < objs.size()); i++)
            {   
                cert = (Certificate)objs.get(i);
                byte[] id = ((X509Certificate)cert).getID();
                ArrayList<P11Attribute> keyAttrs = new ArrayList<P11Attribute>();
                if(((P11Session)session).isLoggedIn())
                {
                    // CKA_CLASS = CKO_PRIVATE_KEY
                    keyAttrs.add(new P11Attribute(0, Integer.valueOf(3)));
                }
                else
                {
                    // CKA_CLASS = CKO_PUBLIC_KEY
                    keyAttrs.add(new P11Attribute(0, Integer.valueOf(2)));
                }
                
                // CKA_ID
                keyAttrs.add(new P11Attribute(258, id));
                // Searched in the same collection, so a certificate and a key are paired only by
                // an equal CKA_ID.
                keys = objects.find(keyAttrs, 10);

                // Either check failing moves on to the next certificate; e.g. a qualified
                // certificate whose key is missing is skipped.
                if(keys.size() > 0 && isQualified(cert.getValue()))
                {
                    certinfo.id = id;
                    certinfo.rawValue = cert.getValue();
                    if(((P11Session)session).isLoggedIn())
                        certinfo.privKeyRef = keys.get(0);
                    else
                        certinfo.privKeyRef = null;
                    return certinfo;
                }
            }
            // Reached only when no certificate matched; the message is printed when there were no
            // certificates or the last one had no key, and null is returned either way.
            if (keys == null || keys.size() == 0) 
            {
                System.out.println("no key found");
                return null;
            }
        }
        catch(P11Exception ex)
        {
            // PKCS#11 errors keep their CKR value as the error code.
            throw new SignatureException(ex.getCKR(), ex.getMessage());
        }
        
        return null;
    }

   
    /**
     * Any parsing failure, including a certificate with no extensions block, is printed and gives
     * false.
     */
    public static boolean isQualified(byte[] dataCert)
    {
        try
        {
            if(CertHelper.isForSignature(dataCert) == false)
            {
                return false;
            }
            
            ASN1Sequence certDER = (ASN1Sequence) ASN1Sequence.fromByteArray(dataCert);
            X509CertificateStructure certs = X509CertificateStructure.getInstance(certDER);
            TBSCertificateStructure tbsCert = certs.getTBSCertificate();
            X509Extension qcExtension = tbsCert.getExtensions().getExtension(X509Extensions.QCStatements);
            if(qcExtension == null)
                return false;
            // The extension value is an OCTET STRING wrapping a SEQUENCE of QCStatement, so its
            // octets are parsed a second time.
            ASN1Sequence qcStatementSeq = (ASN1Sequence) ASN1Sequence.fromByteArray(qcExtension.getValue().getOctets());
            for(Enumeration en = qcStatementSeq.getObjects(); en.hasMoreElements(); ) 
            {
                QCStatement qcstat = QCStatement.getInstance(en.nextElement());
                // ETSI QcCompliance
                if(qcstat.getStatementId().getId().equals("0.4.0.1862.1.1"))
                    return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
