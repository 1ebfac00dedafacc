/*
 * Runs the SDK against one CA from StandIn.ca(), started once for the class and shared by every
 * test: signing through P11Signer on the CA's PKCS#12 token, revocation checks by OCSP and by CRLs
 * over HTTP and LDAP, and loading the trusted list into the shared CACertStore. The token tests
 * drive a signer in the order setSlot, login, then sign or certificate lookup, logout and close.
 * They expect each wrong step to end in a SignatureException with its own code.
 */
package com.lanvolin.disigon.sdk;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cert.X509CertificateHolder;

import standin.StandInCA;

/**
 * The token through P11Signer, the qualified certificate, revocation by OCSP and CRL, the trusted list.
 */
public class TokenAndRevocationTest {

    private static StandInCA ca;

    @BeforeClass
    public static void startCA() throws Exception {
        ca = StandIn.ca();
    }

    @Test
    public void opensTheTokenAndPicksTheQualifiedCertificate() throws Exception {
        P11Signer signer = new P11Signer(ca.tokenFile.getPath());
        // The true argument counts only slots with a token present; with the one token file there,
        // one slot is expected.
        assertEquals(1, signer.getSlotsCount(true));
        signer.setSlot(0);
        // before login the certificates are seen, with no private key
        X509CertificateHolder cert = signer.getSigningCertificate(new QualifiedCertSelector());
        assertEquals(new X509CertificateHolder(ca.qualifiedSigner.getEncoded()), cert);
        try {
            signer.sign("data".getBytes(), new QualifiedCertSelector());
            fail("signed without login");
        } catch (SignatureException ex) {
            assertEquals(SignatureException.ERROR_PRIVATE_KEY_NOT_FOUND, ex.getErrorCode());
        }
        signer.login(StandIn.PIN);
        signer.login(StandIn.PIN); // already logged in is no error
        assertEquals(cert, signer.getSigningCertificate(new QualifiedCertSelector()));
        signer.logout();
        signer.close();
    }

    @Test
    public void wrongPinBadSlotAndNoTokenGiveTheirCodes() throws Exception {
        P11Signer signer = new P11Signer(ca.tokenFile.getPath());
        try {
            signer.setSlot(1);
            fail("slot 1 was set");
        } catch (SignatureException ex) {
            assertEquals(SignatureException.ERROR_INVALID_SLOT_INDEX, ex.getErrorCode());
        }
        signer.setSlot(0);
        try {
            signer.login("0000");
            fail("wrong PIN accepted");
        } catch (SignatureException ex) {
            // 0xA0 is the PKCS#11 CKR_PIN_INCORRECT code returned by the token's login, and the
            // test expects P11Signer to pass it on as its error code.
            assertEquals(0xA0, ex.getErrorCode());
        }
        P11Signer noToken = new P11Signer(new File(ca.tokenFile.getParent(), "absent.p12").getPath());
        assertEquals(1, noToken.getSlotsCount(false));
        assertEquals(0, noToken.getSlotsCount(true));
        try {
            noToken.setSlot(0);
            fail("slot set with no token");
        } catch (SignatureException ex) {
            assertEquals(SignatureException.ERROR_NO_SLOTS_FOUND, ex.getErrorCode());
        }
    }

    @Test
    public void qualifiedSignerIsGoodByOcspAndByHttpCrl() throws Exception {
        RevocationStatus status = SignatureHelper.verifyStatus(ca.qualifiedSigner, new Date());
        assertEquals(P7MDocument.REVOCATION_STATUS_GOOD, status.getStatus());
        assertFalse(status.isRevoked());
        // each of the two ways on its own: both need the issuer from CACertStore
        assertEquals(P7MDocument.REVOCATION_STATUS_GOOD, OCSPClient.verifyStatus(
                OCSPClient.GetAuthorityInformationAccessOcspUrl(ca.qualifiedSigner), ca.qualifiedSigner, new Date()).getStatus());
        assertEquals(P7MDocument.REVOCATION_STATUS_GOOD, CRLClient.verifyCertificateCRLs(ca.qualifiedSigner, new Date()).getStatus());
    }

    @Test
    public void revokedSignerIsRevokedByLdapCrlWithReasonAndDate() throws Exception {
        // The revoked signer's certificate has no OCSP address and only an LDAP CRL distribution
        // point, so a client following the certificate finds its status only in the CRL in the
        // CA's LDAP directory.
        RevocationStatus status = SignatureHelper.verifyStatus(ca.revokedSigner, new Date());
        assertEquals(P7MDocument.REVOCATION_STATUS_REVOKED, status.getStatus());
        assertTrue(status.isRevoked());
        assertEquals(1, status.getRevocationReason());
        assertEquals("CRLReason: keyCompromise", status.getRevocationReasonDescription());
        Date revocation = status.getRevocationDate();
        // StandInCA records the revocation one day before it started, which leaves an hour of
        // slack: started 10:00, revoked 10:00 the day before, and at 10:05 now minus 23 hours is
        // 11:05 the day before.
        assertTrue(revocation.before(new Date(System.currentTimeMillis() - 23 * 3600 * 1000L)));

        // A second before the revocation the status is expected to be good, yet the date is still
        // reported, so a non-null date alone does not mean revoked.
        RevocationStatus before = SignatureHelper.verifyStatus(ca.revokedSigner, new Date(revocation.getTime() - 1000));
        assertEquals(P7MDocument.REVOCATION_STATUS_GOOD, before.getStatus());
        assertEquals(revocation, before.getRevocationDate());
    }

    @Test
    public void initLoadsTheTrustedList() throws Exception {
        StandIn.clearCACertStore();
        VerifySignatureHelper.init();
        assertEquals(1, CACertStore.getInstance().getCertificateCount());
        assertEquals(ca.caCertificate, CACertStore.getInstance().getCertificates().get(0));
    }
}
