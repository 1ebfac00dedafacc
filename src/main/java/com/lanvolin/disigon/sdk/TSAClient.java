package com.lanvolin.disigon.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

/**
 * Asks an RFC 3161 time-stamping authority for tokens over HTTP.
 */
public class TSAClient {

    private final String url;

    /**
     * @param url the TSA's address
     */
    public TSAClient(String url) {
        this.url = url;
    }

    /**
     * Gets a token over the SHA-256 hash of data, with a nonce and the TSA's certificate.
     * @throws TSPException when no good token can be had
     */
    public TimeStampToken getTimeStampToken(byte[] data) throws TSPException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest, new BigInteger(64, new SecureRandom()));

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are shared with the CRL client.
            con.setConnectTimeout(CRLClient.connectionTimeout);
            con.setReadTimeout(CRLClient.readTimeout);
            con.setRequestProperty("Content-Type", "application/timestamp-query");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (con.getResponseCode() / 100 != 2)
                throw new TSPException("The TSA at " + url + " answered " + con.getResponseCode());
            TimeStampResponse response;
            try (InputStream in = con.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            // checks the status, the imprint, the nonce and the token's signer certificate
            response.validate(request);
            if (response.getTimeStampToken() == null)
                throw new TSPException("The TSA at " + url + " refused: " + response.getStatusString());
            return response.getTimeStampToken();
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new TSPException("Can not get a time-stamp from " + url + ": " + ex.getMessage(), ex);
        }
    }
}
