package com.lanvolin.disigon.sdk;

import java.io.IOException;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;

/**
 * Rebuilds a SignedData with other encapsulated content, keeping its signers, certificates and
 * CRLs: a detached signature, such as a PDF's, then verifies as an attached P7M.
 */
public class SignatureGeneratorEx {

    private final P7MDocument document;
    private byte[] content;

    public SignatureGeneratorEx(P7MDocument document) {
        this.document = document;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] toDER() throws IOException {
        SignedData signedData = SignedData.getInstance(document.getSignedData().toASN1Structure().getContent());
        ContentInfo encapContentInfo = new ContentInfo(signedData.getEncapContentInfo().getContentType(), new DEROctetString(content));
        SignedData attached = new SignedData(signedData.getDigestAlgorithms(), encapContentInfo,
                signedData.getCertificates(), signedData.getCRLs(), signedData.getSignerInfos());
        return new ContentInfo(CMSObjectIdentifiers.signedData, attached).getEncoded(ASN1Encoding.DER);
    }
}
