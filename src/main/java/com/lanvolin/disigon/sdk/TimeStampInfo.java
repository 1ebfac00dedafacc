package com.lanvolin.disigon.sdk;

import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.tsp.TimeStampToken;

/**
 * The RFC 3161 time-stamp token found on a signature.
 */
public class TimeStampInfo {

    private TimeStampToken tst;

    public TimeStampInfo(TimeStampToken tst) {
        this.tst = tst;
    }

    public TimeStampToken getTst() {
        return tst;
    }

    /**
     * @return the TSA name that the token carries, or null when it names none
     */
    public String getTSAName() {
        GeneralName tsa = tst.getTimeStampInfo().getTsa();
        return tsa == null ? null : tsa.getName().toString();
    }
}
