/*
 * Holds the result of one verification, filled through setters and read through getters with no
 * checks. Lists and the timestamp are stored and returned as the same references, so changes made
 * through a getter's result show in this object. For a field nobody set, the getter returns the
 * Java default: false, 0 or null. XAdESVerifier.verify is one filler: it passes its bitmask to
 * VerifySignatureHelper.bitmaskToVerificationInfo and the certificate to
 * certificateToVerificationResult, then sets the type, signing time, revocation details and
 * verification date itself.
 */
package com.lanvolin.disigon.sdk;

import java.util.Date;
import java.util.List;

/**
 * The outcome of one signature's verification, as VerifySignatureHelper reports it: the checks that passed,
 * the signer certificate's fields, and the countersignatures, inner signatures and time-stamp found with it.
 */
public class VerificationInfo {

    private boolean signatureVerified;
    private boolean certificateQualified;
    /**
     * XAdESVerifier stores "XAdES" when xades4j failed, or "XAdES-" plus the form's name
     * otherwise, such as "XAdES-T" for form T.
     */
    private String signatureType;
    private boolean certificateValidity;
    private boolean certificateChainVerified;
    private String hashType;
    /**
     * Has no initializer, so it is 0 until set.
     */
    private int revocationStatus;
    /**
     * XAdESVerifier sets this and the description only when the certificate is revoked; otherwise
     * both stay null.
     */
    private Date revocationStatusDate;
    /**
     * Filled from RevocationStatus.getRevocationReasonDescription, such as "CRLReason:
     * keyCompromise", or null when no reason was given.
     */
    private String revocationStatusDescription;
    private String subject;
    private String issuer;
    private String certificate;
    private String serialNumber;
    private String thumbprint;
    private long validFrom;
    private long validTo;
    private List<String> keyUsage;
    /**
     * Milliseconds since the epoch, from XAdES SigningTime in XAdESVerifier; 0 when there is none,
     * and the last one found when there are several.
     */
    private long signingTime;
    /**
     * The date the checks were made at; XAdESVerifier stores the current time when its caller
     * passed null.
     */
    private Date verificationDate;
    private boolean ltv;
    /**
     * Null until set; each element has its own lists, so the results form a tree of any depth.
     */
    private List<VerificationInfo> countersignatures;
    private List<VerificationInfo> innerSignatures;
    /**
     * A TimestampVerificationInfo is itself a VerificationInfo, adding the time-stamp's kind and
     * time.
     */
    private TimestampVerificationInfo timestamp;

    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    public void setSignatureVerified(boolean signatureVerified) {
        this.signatureVerified = signatureVerified;
    }

    public boolean isCertificateQualified() {
        return certificateQualified;
    }

    public void setCertificateQualified(boolean certificateQualified) {
        this.certificateQualified = certificateQualified;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public boolean isCertificateValidity() {
        return certificateValidity;
    }

    public void setCertificateValidity(boolean certificateValidity) {
        this.certificateValidity = certificateValidity;
    }

    public boolean isCertificateChainVerified() {
        return certificateChainVerified;
    }

    public void setCertificateChainVerified(boolean certificateChainVerified) {
        this.certificateChainVerified = certificateChainVerified;
    }

    public String getHashType() {
        return hashType;
    }

    public void setHashType(String hashType) {
        this.hashType = hashType;
    }

    public int getRevocationStatus() {
        return revocationStatus;
    }

    public void setRevocationStatus(int revocationStatus) {
        this.revocationStatus = revocationStatus;
    }

    public Date getRevocationStatusDate() {
        return revocationStatusDate;
    }

    public void setRevocationStatusDate(Date revocationStatusDate) {
        this.revocationStatusDate = revocationStatusDate;
    }

    public String getRevocationStatusDescription() {
        return revocationStatusDescription;
    }

    public void setRevocationStatusDescription(String revocationStatusDescription) {
        this.revocationStatusDescription = revocationStatusDescription;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidTo() {
        return validTo;
    }

    public void setValidTo(long validTo) {
        this.validTo = validTo;
    }

    public List<String> getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(List<String> keyUsage) {
        this.keyUsage = keyUsage;
    }

    public long getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(long signingTime) {
        this.signingTime = signingTime;
    }

    public Date getVerificationDate() {
        return verificationDate;
    }

    public void setVerificationDate(Date verificationDate) {
        this.verificationDate = verificationDate;
    }

    /**
     * With isLTV and setLTV the JavaBeans property name is LTV, not ltv, for tools that find
     * properties by introspection.
     */
    public boolean isLTV() {
        return ltv;
    }

    public void setLTV(boolean ltv) {
        this.ltv = ltv;
    }

    /**
     * The list returned is the stored one, not a copy.
     */
    public List<VerificationInfo> getCountersignatures() {
        return countersignatures;
    }

    public void setCountersignatures(List<VerificationInfo> countersignatures) {
        this.countersignatures = countersignatures;
    }

    public List<VerificationInfo> getInnerSignatures() {
        return innerSignatures;
    }

    public void setInnerSignatures(List<VerificationInfo> innerSignatures) {
        this.innerSignatures = innerSignatures;
    }

    public TimestampVerificationInfo getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimestampVerificationInfo timestamp) {
        this.timestamp = timestamp;
    }
}
