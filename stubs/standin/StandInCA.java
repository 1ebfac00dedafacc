/*
 * Stand-in for the certification authority's services, which can't be reached here: one small
 * program that issues a CA, a TSA and two signers with Spongy Castle, writes the signers' soft token
 * (a PKCS#12 file) and the CA certificate, and serves on 127.0.0.1 only: RFC 3161 time-stamps,
 * OCSP, the CRL over HTTP and over LDAP (UnboundID's in-memory server), and a trusted list.
 *
 * Usage: StandInCA <output folder> <PIN> [HTTP port, 0 for any]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.qualified.QCStatement;
import org.spongycastle.cert.X509CRLHolder;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.Req;
import org.spongycastle.cert.ocsp.RespID;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;
import org.spongycastle.util.CollectionStore;

public class StandInCA {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /** The RFC 3161 policy that the stand-in's tokens name. */
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");

    public final File tokenFile;
    public final File caFile;
    public final String httpBase;
    public final String ldapBase;
    public X509Certificate caCertificate, tsaCertificate, qualifiedSigner, revokedSigner;

    private final JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
    private final Set<BigInteger> issued = new HashSet<>();
    private final Map<BigInteger, Date> revoked = new HashMap<>();
    private KeyPair caKeys, tsaKeys;
    private X509CertificateHolder caHolder;
    private byte[] crl;
    private long serial = 1;

    /**
     * Issues the certificates, writes the token and the CA certificate into folder and starts the
     * services on 127.0.0.1.
     */
    public StandInCA(File folder, String pin, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Stand-in");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        ldapBase = "ldap://127.0.0.1:" + ldap.getListenPort();

        Date now = new Date();
        caKeys = newKeys();
        X500Name caName = new X500Name("CN=Stand-in CA,O=Stand-in,C=IT");
        caHolder = issue(caName, caKeys, null, new Date(now.getTime() - 30 * DAY),
                ext(Extension.basicConstraints, true, new BasicConstraints(true)),
                ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        caCertificate = toX509(caHolder);

        tsaKeys = newKeys();
        tsaCertificate = toX509(issue(new X500Name("CN=Stand-in TSA,O=Stand-in,C=IT"), tsaKeys, caHolder, now,
                ext(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))));

        KeyUsage signing = new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature);
        KeyPair qualifiedKeys = newKeys();
        qualifiedSigner = toX509(issue(new X500Name("CN=Qualified Signer,O=Stand-in,C=IT"), qualifiedKeys, caHolder, now,
                ext(Extension.keyUsage, true, signing),
                ext(Extension.qCStatements, false, new DERSequence(new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.1")))),
                ext(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(AccessDescription.id_ad_ocsp, uri(httpBase + "/ocsp")))),
                crlDistributionPoint(httpBase + "/crl")));

        String caDN = "cn=Stand-in CA,o=Stand-in";
        KeyPair revokedKeys = newKeys();
        revokedSigner = toX509(issue(new X500Name("CN=Revoked Signer,O=Stand-in,C=IT"), revokedKeys, caHolder, new Date(now.getTime() - 30 * DAY),
                ext(Extension.keyUsage, true, signing),
                crlDistributionPoint(ldapBase + "/" + URLEncoder.encode(caDN, "UTF-8").replace("+", "%20") + "?certificateRevocationList")));
        revoked.put(revokedSigner.getSerialNumber(), new Date(now.getTime() - DAY));

        // Unlike a real CA, which publishes fresh CRLs, this one makes its CRL once at start-up
        // with a next update seven days on. The same bytes are served over HTTP and LDAP for as
        // long as the program runs.
        crl = makeCRL(now);
        ldap.add(new Entry("o=Stand-in", new Attribute("objectClass", "organization"), new Attribute("o", "Stand-in")));
        ldap.add(new Entry(caDN, new Attribute("objectClass", "certificationAuthority"), new Attribute("cn", "Stand-in CA"),
                new Attribute("certificateRevocationList", crl)));

        folder.mkdirs();
        tokenFile = new File(folder, "token.p12");
        caFile = new File(folder, "ca.cer");
        writeToken(pin, new PrivateKey[] {qualifiedKeys.getPrivate(), revokedKeys.getPrivate()},
                new X509Certificate[] {qualifiedSigner, revokedSigner});
        Files.write(caFile.toPath(), caCertificate.getEncoded());

        http.createContext("/tsa", exchange -> answer(exchange, "application/timestamp-reply", () -> timestamp(exchange.getRequestBody().readAllBytes())));
        http.createContext("/ocsp", exchange -> answer(exchange, "application/ocsp-response", () -> ocsp(exchange.getRequestBody().readAllBytes())));
        http.createContext("/crl", exchange -> answer(exchange, "application/pkix-crl", () -> crl));
        // A real trusted list is a signed XML document with scheme and service information; this
        // one is unsigned and holds only the CA certificate in one element under the root.
        http.createContext("/tsl.xml", exchange -> answer(exchange, "application/xml", () ->
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TrustServiceStatusList><X509Certificate>"
                        + Base64.getEncoder().encodeToString(caCertificate.getEncoded())
                        + "</X509Certificate></TrustServiceStatusList>\n").getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    public String tsaUrl() {
        return httpBase + "/tsa";
    }

    public String tslUrl() {
        return httpBase + "/tsl.xml";
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static Extension ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException {
        return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
    }

    private static GeneralName uri(String uri) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, uri);
    }

    private static Extension crlDistributionPoint(String uri) throws IOException {
        DistributionPoint point = new DistributionPoint(new DistributionPointName(new GeneralNames(uri(uri))), null, null);
        return ext(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {point}));
    }

    private static X509Certificate toX509(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Issues a certificate valid from notBefore for two years, signed by the CA (self-signed when
     * issuer is null), with key identifiers and the given extensions.
     */
    private X509CertificateHolder issue(X500Name subject, KeyPair keys, X509CertificateHolder issuer, Date notBefore, Extension... extensions) throws Exception {
        BigInteger number = BigInteger.valueOf(serial++);
        issued.add(number);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? subject : issuer.getSubject(),
                number, notBefore, new Date(notBefore.getTime() + 730 * DAY), subject, keys.getPublic());
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keys.getPublic()));
        if (issuer != null)
            builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caKeys.getPublic()));
        for (Extension extension : extensions)
            builder.addExtension(extension);
        return builder.build(signer(caKeys.getPrivate()));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private byte[] makeCRL(Date now) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(caHolder.getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caKeys.getPublic()));
        for (Map.Entry<BigInteger, Date> entry : revoked.entrySet())
            builder.addCRLEntry(entry.getKey(), entry.getValue(), CRLReason.keyCompromise);
        X509CRLHolder holder = builder.build(signer(caKeys.getPrivate()));
        return holder.getEncoded();
    }

    /**
     * The soft token: each signer's key under the PIN, with its chain. Certificates are left
     * unencrypted, so that they can be read without the PIN as on a real token.
     */
    private void writeToken(String pin, PrivateKey[] keys, X509Certificate[] certificates) throws Exception {
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (int i = 0; i < keys.length; i++)
            store.setKeyEntry("signer" + (i + 1), keys[i], pin.toCharArray(), new X509Certificate[] {certificates[i], caCertificate});
        try (OutputStream out = new FileOutputStream(tokenFile)) {
            store.store(out, pin.toCharArray());
        }
    }

    private byte[] timestamp(byte[] body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCertificate),
                digests.get(new org.spongycastle.asn1.x509.AlgorithmIdentifier(org.spongycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                TSA_POLICY);
        generator.addCertificates(new CollectionStore<>(Arrays.asList(new X509CertificateHolder(tsaCertificate.getEncoded()), caHolder)));
        generator.setTSA(new GeneralName(new X500Name(tsaCertificate.getSubjectX500Principal().getName())));
        TimeStampResponseGenerator responder = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED);
        synchronized (this) {
            return responder.generate(request, BigInteger.valueOf(serial++), new Date()).getEncoded();
        }
    }

    /**
     * Answers for each certificate from this CA's own revocation list, signed by the CA, with the
     * request's nonce echoed.
     */
    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq request = new OCSPReq(body);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req req : request.getRequestList()) {
            CertificateStatus status = new UnknownStatus();
            BigInteger number = req.getCertID().getSerialNumber();
            if (req.getCertID().matchesIssuer(caHolder, digests) && issued.contains(number))
                status = revoked.containsKey(number) ? new RevokedStatus(revoked.get(number), CRLReason.keyCompromise) : CertificateStatus.GOOD;
            builder.addResponse(req.getCertID(), status);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null)
            builder.setResponseExtensions(new Extensions(nonce));
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer(caKeys.getPrivate()), new X509CertificateHolder[] {caHolder}, new Date())).getEncoded();
    }

    private interface Answer {
        byte[] get() throws Exception;
    }

    /**
     * On any failure, including a request that can't be parsed, the client gets HTTP 500 with the
     * exception text. A real OCSP responder or TSA would instead answer with an error status
     * inside a protocol response.
     */
    private static void answer(HttpExchange exchange, String contentType, Answer answer) throws IOException {
        byte[] body;
        try {
            body = answer.get();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception ex) {
            body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandInCA <output folder> <PIN> [HTTP port, 0 for any]");
            System.exit(2);
        }
        StandInCA ca = new StandInCA(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Token " + ca.tokenFile.getAbsolutePath());
        System.out.println("CA    " + ca.caFile.getAbsolutePath());
        System.out.println("TSA   " + ca.tsaUrl());
        System.out.println("OCSP  " + ca.httpBase + "/ocsp");
        System.out.println("CRL   " + ca.httpBase + "/crl");
        System.out.println("LDAP  " + ca.ldapBase);
        System.out.println("TSL   " + ca.tslUrl() + " (run with -D" + "disigon.tls.url=" + ca.tslUrl() + ")");
    }
}
