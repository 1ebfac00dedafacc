/*
 * Decides whether a certificate is revoked by fetching a CRL named in its CRL Distribution Points
 * extension. verifyCertificateCRLs lists the URIs through getCrlDistributionPoints, looks up the
 * issuer in the CACertStore singleton, and tries each URI through downloadCRL. downloadCRL sends
 * http, https and ftp URIs to a URLConnection and ldap URIs to an LDAP base search. The first CRL
 * whose issuer name matches and whose signature verifies with the issuer's key is used. The two
 * public static timeouts are shared by both transports.
 */
package com.lanvolin.disigon.sdk;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extensions;

/**
 * This class is used to check revocation status of a certificate using CRL.
 */
public class CRLClient {

    /**
     * This attribute is requested when the LDAP URL names none. The entry is read for it first,
     * then for the name without the binary option.
     */
    private static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";
    private static final String CRL_ATTRIBUTE_WITHOUT_BINARY = "certificateRevocationList";

    /**
     * The timeout in milliseconds to be used when requesting a CRL
     */
    public static int connectionTimeout = 15 * 1000;
    /**
     * The read timeout in milliseconds to be used when requesting a CRL
     */
    public static int readTimeout = 15 * 1000;
    /**
     * Any failure that stops a decision leaves the status UNKNOWN rather than throwing. When date
     * is given, a certificate revoked after that date still counts as GOOD. For a revocation at
     * time T, a date before T gives GOOD, while T itself, a later date or null gives REVOKED with
     * the revocation date set.
     */
    public static RevocationStatus verifyCertificateCRLs(X509Certificate cert, Date date) {
        RevocationStatus revStatus = new RevocationStatus();
        revStatus.setStatus(P7MDocument.REVOCATION_STATUS_UNKNOWN);

        try {
            X509CRL crl = null;
            List<String> crlDistPoints = getCrlDistributionPoints(cert);
            // use the first distribution point that yields a CRL issued and signed by the certificate's issuer
            X509Certificate issuerCert = CACertStore.getInstance().getIssuerCertificate(cert);
            for (String crldp : crlDistPoints) {
                try {
                    crl = downloadCRL(crldp);
                    if (issuerCert == null || !crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal()))
                        throw new CertVerificationException("CRL not issued by the certificate's issuer: " + crldp);
                    // The issuer is re-encoded through the JCA factory to get its public key. A
                    // failed verify throws, and the loop moves on to the next point.
                    crl.verify(CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(issuerCert.getEncoded())).getPublicKey());
                    break;
                } catch (Exception ex) {
                    // Clearing the CRL here means one that failed its checks is not used when it
                    // was the last point tried.
                    crl = null;
                }
            }
            if (crl == null) {
                return revStatus;
            }

            if (crl.isRevoked(cert) == false) {
                revStatus.setStatus(P7MDocument.REVOCATION_STATUS_GOOD);
                return revStatus;
            }
            X509CRLEntry entry = crl.getRevokedCertificate(cert);
            revStatus.setRevocationDate(entry.getRevocationDate());
            if(date != null) {
                if(date.before(entry.getRevocationDate())) {
                    revStatus.setStatus(P7MDocument.REVOCATION_STATUS_GOOD);
                    return revStatus;
                }
            }
            revStatus.setStatus(P7MDocument.REVOCATION_STATUS_REVOKED);

            // A missing reason extension or a short value throws here and is ignored, leaving the
            // status REVOKED with no reason set.
            try {
                byte[] value = crl.getRevokedCertificate(cert).getExtensionValue(X509Extensions.ReasonCode.getId());
                // OCTET STRING { ENUMERATED reason }: tag and length of each come first
                int reason = value[4];
                revStatus.setRevocationReason(reason);
            } catch (Throwable e) {
            }

            return revStatus;
        } catch (Exception ex) {
            return revStatus;
        }
    }


    /**
     * The scheme prefix is matched case-sensitively. Any other scheme throws, which the caller
     * treats like any other failed point.
     */
    private static X509CRL downloadCRL(String crlURL)
            throws IOException,
            CertificateException, CRLException, CertVerificationException {

        if (crlURL.startsWith("http://") || crlURL.startsWith("https://") || crlURL.startsWith("ftp://")) {
            return downloadCRLFromWeb(crlURL);
        } else if (crlURL.startsWith("ldap://")) {
            return downloadCRLFromLDAP(crlURL);
        } else {
            throw new CertVerificationException("Can not download CRL from certificate distribution point: " + crlURL);
        }
    }

    /**
     * connectionTimeout limits the connect and readTimeout limits each response, just as for the
     * web download.
     */
    private static LDAPConnection connect(String hostName, int port) throws LDAPException {


        LDAPConnection conn = new LDAPConnection();

        LDAPConnectionOptions opts = new LDAPConnectionOptions();

        opts.setConnectTimeoutMillis(connectionTimeout);
        opts.setResponseTimeoutMillis(readTimeout);

        opts.abandonOnTimeout();

        conn.setConnectionOptions(opts);
        conn.connect(hostName, port);
        return conn;
    }

    private static X509CRL downloadCRLFromLDAP(String ldapURL) throws CertVerificationException, CertificateException, CRLException {

        LDAPConnection conn;
        String ldapRest = ldapURL.substring(7);
        String parts[] = ldapRest.split("/");
        String params[] = parts[1].split("\\?");

        try {
            String address[] = parts[0].split(":");
            int port = 389;
            if (address.length == 2) {
                port = Integer.parseInt(address[1]);
            }
            conn = connect(address[0], port);
        } catch (LDAPException e) {
            e.printStackTrace();
            throw new CertVerificationException("Can not download CRL from: " + ldapURL);
        }

        byte[] crlBuffer;
        try {

            // A base-scope search returns at most the entry named by the DN itself.
            SearchResultEntry entry = conn.searchForEntry(URLDecoder.decode(params[0]), SearchScope.BASE, "objectClass=*",
                    params.length > 1 ? params[1].toLowerCase() : CRL_ATTRIBUTE);

            if (entry == null) {
                throw new CertVerificationException("Can not download CRL from: " + ldapURL);
            }

            Attribute crlAtt = entry.getAttribute(CRL_ATTRIBUTE);
            if (crlAtt == null)
                crlAtt = entry.getAttribute(CRL_ATTRIBUTE_WITHOUT_BINARY);
            if (crlAtt == null) {
                throw new CertVerificationException("Can not download CRL from: " + ldapURL);
            }

            byte[][] valueByteArrays = crlAtt.getValueByteArrays();
            // Only the first value of the attribute is parsed as the CRL.
            crlBuffer = valueByteArrays[0];

        } catch (LDAPSearchException e) {
            throw new CertVerificationException("Can not download CRL from: " + ldapURL);
        } finally {
            // Runs on both success and failure, so the connection is closed before the CRL is
            // parsed.
            conn.close();
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlBuffer));

    }

    private static X509CRL downloadCRLFromWeb(String crlURL)
            throws MalformedURLException, IOException,
            CertificateException, CRLException {

        // Uses the same timeouts as LDAP. The X.509 factory parses the response body as a DER or
        // PEM CRL, and the stream is closed even when parsing fails.
        URLConnection con = new URL(crlURL).openConnection();
        con.setConnectTimeout(connectionTimeout);
        con.setReadTimeout(readTimeout);

        InputStream crlStream = con.getInputStream();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(crlStream);
        } finally {
            crlStream.close();
        }

    }

    /**
     * Returns the URIs of every fullName distribution point in extension order, or an empty list
     * when the extension is absent. Relative names and non-URI general names are skipped.
     */
    public static List<String> getCrlDistributionPoints(X509Certificate cert)
            throws CertificateParsingException, IOException {
        byte[] crldpExt = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
        if (crldpExt == null) {
            return new ArrayList<String>();
        }
        // getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
        // decoded twice: once to unwrap the octets and once to read the CRLDistPoint sequence.
        ASN1InputStream oAsnInStream = new ASN1InputStream(
                new ByteArrayInputStream(crldpExt));
        ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
        DEROctetString dosCrlDP = (DEROctetString) derObjCrlDP;
        byte[] crldpExtOctets = dosCrlDP.getOctets();
        ASN1InputStream crlOctetsStream = new ASN1InputStream(
                new ByteArrayInputStream(crldpExtOctets));
        ASN1Primitive crlDistPointObj = crlOctetsStream.readObject();
        CRLDistPoint distPoint = CRLDistPoint.getInstance(crlDistPointObj);
        List<String> crlUrls = new ArrayList<String>();
        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null) {
                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(
                            dpn.getName()).getNames();
                    // Look for an URI
                    for (int j = 0; j < genNames.length; j++) {
                        if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String url = DERIA5String.getInstance(
                                    genNames[j].getName()).getString();
                            crlUrls.add(url);
                        }
                    }
                }
            }
        }
        return crlUrls;
    }



}
