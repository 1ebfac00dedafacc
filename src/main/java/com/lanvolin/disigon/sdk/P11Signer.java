/*
 * Signs through a PKCS#11 token using the P11 wrapper, handing DisigonSigner a P11SignatureEngine
 * bound to the current session. The constructor loads and initializes the cryptoki library at the
 * given path. setSlot must then pick an active slot and open a session before login, signing,
 * logout or close, since all of them use that session. open does nothing, and finalize releases
 * the library.
 */
package com.lanvolin.disigon.sdk;

import com.qequipe.p11.P11;
import com.qequipe.p11.P11Exception;
import com.qequipe.p11.P11Session;
import com.qequipe.p11.Slot;
import com.qequipe.p11.SlotList;

import java.io.IOException;

import org.spongycastle.cert.X509CertificateHolder;

public class P11Signer extends DisigonSigner {


    private P11 p11;
    private P11Session session;
    private Slot slot;

    public P11Signer(String cryptokiPath) throws IOException, P11Exception {
        P11.licensee = "licensee.example";
        P11.productKey = "YOUR-PRODUCT-KEY";
        this.p11 = new P11(cryptokiPath);

        // A nonzero return is a PKCS#11 error code and aborts construction.
        int rc = p11.initialize(true);
        // 0: CKR_OK
        if (rc != 0)
            throw new P11Exception(rc);
    }

    @Override
    public void open() throws SignatureException {
    }

    public int getSlotsCount(boolean active) throws SignatureException {

        // The flag chooses between slots with a token and all slots, but setSlot indexes only the
        // active list.
        SlotList slots = active ? p11.getActiveSlots() : p11.getSlots();
        return slots.size();
    }

    /**
     * Picks by index among active slots, failing with distinct errors for no slots, an index past
     * the end or an absent token. It then opens a serial session on that token and stores it in
     * the session field.
     */
    public void setSlot(int slotIndex) throws SignatureException {

        try {

            SlotList slots = p11.getActiveSlots();
            if (slots.size() < 1)
                throw new SignatureException(SignatureException.ERROR_NO_SLOTS_FOUND);
            if (slotIndex >= slots.size())
                throw new SignatureException(SignatureException.ERROR_INVALID_SLOT_INDEX);

            slot = (Slot) slots.get(slotIndex);
            if (slot.isTokenPresent() == false)
                throw new SignatureException(SignatureException.ERROR_NO_TOKEN_INSERTED);

            // 4: CKF_SERIAL_SESSION
            session = slot.getToken().openSession(4);
        } catch (P11Exception ex) {
            throw new SignatureException(ex.getCKR(),ex.getMessage());
        }
    }

    @Override
    public void close() throws SignatureException {
        try {
            session.close();
        } catch (P11Exception ex) {
            throw new SignatureException(ex.getCKR(),ex.getMessage());
        }
    }

    @Override
    public void login(String pin) throws SignatureException {
        // Treating an already-logged-in user as success lets login be called twice on one session
        // without failing.
        try {
            // 1: CKU_USER
            int rv = session.login(1, pin);
            // 0: CKR_OK, 256: CKR_USER_ALREADY_LOGGED_IN
            if (rv != 0 && rv != 256)
                throw new SignatureException(rv, "Login Error");

        } catch (P11Exception ex) {
            throw new SignatureException(ex.getCKR(),ex.getMessage());
        }
    }

    @Override
    public void logout() throws SignatureException {
        try {
            session.logout();
        } catch (P11Exception ex) {
            throw new SignatureException(ex.getCKR(),ex.getMessage());
        }
    }

    @Override
    public void finalize() {
        p11.finalize(null);
    }


    /**
     * Builds a fresh engine for the selector and re-parses its certificate encoding; an encoding
     * failure is logged and reported as certificate not found.
     */
    @Override
    public X509CertificateHolder getSigningCertificate(CertSelector selector) throws SignatureException {
        try {
            byte[] cert = getSignatureEngine(selector).getCertificate().getEncoded();
            return new X509CertificateHolder(cert);
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new SignatureException(SignatureException.ERROR_CERTIFICATE_NOT_FOUND);
    }

    @Override
    public SignatureEngine getSignatureEngine(CertSelector selector) {
        // Engines receive the session that setSlot opened, and later signing uses it.
        return new P11SignatureEngine(session, selector);
    }

    @Override
    public SignatureEngine getSignatureEngine(X509CertificateHolder certificate) {
        return new P11SignatureEngine(session, certificate);
    }
}
