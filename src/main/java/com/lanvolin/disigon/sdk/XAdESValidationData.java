/*
 * Wraps the certificate list that XAdESCertificateValidationProvider returns to xades4j as
 * validation data.
 */
package com.lanvolin.disigon.sdk;

import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.ValidationData;

public class XAdESValidationData extends ValidationData {
    int bitmask;

    public XAdESValidationData(List<X509Certificate> certs) {
        super(certs);
    }

}
