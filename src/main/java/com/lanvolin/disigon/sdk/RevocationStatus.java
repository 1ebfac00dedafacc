package com.lanvolin.disigon.sdk;

import java.util.Date;

import org.spongycastle.asn1.x509.CRLReason;

/**
 * The revocation status of a certificate as found by OCSP or CRL: one of P7MDocument's
 * REVOCATION_STATUS_* codes, with the revocation date and the CRLReason code when known.
 */
public class RevocationStatus {

    private int status = P7MDocument.REVOCATION_STATUS_UNKNOWN;
    private Date revocationDate;
    private int revocationReason = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * @return the CRLReason code, or -1 when the responder gave none
     */
    public int getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(int revocationReason) {
        this.revocationReason = revocationReason;
    }

    /**
     * @return the reason's name, such as "CRLReason: keyCompromise", or null when none was given
     */
    public String getRevocationReasonDescription() {
        return revocationReason < 0 ? null : CRLReason.lookup(revocationReason).toString();
    }

    public boolean isRevoked() {
        return status == P7MDocument.REVOCATION_STATUS_REVOKED;
    }
}
