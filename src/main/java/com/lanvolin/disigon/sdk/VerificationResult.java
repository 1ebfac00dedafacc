package com.lanvolin.disigon.sdk;

import java.util.List;

/**
 * What VerifySignatureHelper.verify found in a document: its content type and one
 * VerificationInfo for each signature or time-stamp at the top level.
 */
public class VerificationResult {

    private String contentType;
    List<VerificationInfo> verificationInfoList;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<VerificationInfo> getVerificationInfoList() {
        return verificationInfoList;
    }
}
