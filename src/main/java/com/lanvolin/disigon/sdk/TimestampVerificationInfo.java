package com.lanvolin.disigon.sdk;

/**
 * The verification of a time-stamp token: the token's signer as in VerificationInfo, with the
 * time-stamp's kind (TST, TSD or M7M) and its time in milliseconds.
 */
public class TimestampVerificationInfo extends VerificationInfo {

    private String timestampType;
    private long time;

    public String getTimestampType() {
        return timestampType;
    }

    public void setTimestampType(String timestampType) {
        this.timestampType = timestampType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
