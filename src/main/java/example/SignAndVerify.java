/*
 * Signs a file with a PKCS#11 token and checks the result from the command line. The token is
 * opened and logged in first. It makes one CAdES signature with a time-stamp, and a visible PAdES
 * signature only when the content starts with the PDF header. The token is logged out and closed
 * before verification, so only the written files are checked. Each written file is read back and
 * its signatures are printed as a tree, with countersignatures and inner signatures indented under
 * the signature that holds them.
 */
package example;

import com.lanvolin.disigon.sdk.P11Signer;
import com.lanvolin.disigon.sdk.P7MDocument;
import com.lanvolin.disigon.sdk.PAdESGenerator;
import com.lanvolin.disigon.sdk.QualifiedCertSelector;
import com.lanvolin.disigon.sdk.TSAClient;
import com.lanvolin.disigon.sdk.VerificationInfo;
import com.lanvolin.disigon.sdk.VerificationResult;
import com.lanvolin.disigon.sdk.VerifySignatureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * The SDK's example: signs a file as CAdES with a time-stamp into file.p7m and, when the file is a
 * PDF, also signs it visibly as PAdES into name-signed.pdf; then verifies what it wrote.
 *
 * Usage: SignAndVerify token-file PIN file TSA-address [image for the PDF signature box]
 */
public class SignAndVerify {

    public static void main(String[] args) throws Exception {
        // At least four arguments are required; otherwise it exits with status 2 before touching
        // any file or token.
        if (args.length < 4) {
            System.err.println("Usage: SignAndVerify <token file> <PIN> <file> <TSA address> [image]");
            System.exit(2);
        }
        File file = new File(args[2]);
        byte[] data = Files.readAllBytes(file.toPath());
        TSAClient tsaClient = new TSAClient(args[3]);
        // The fifth argument is optional; without it the image stays null and is passed on as such
        // to the PDF signature box.
        byte[] image = args.length > 4 ? Files.readAllBytes(new File(args[4]).toPath()) : null;

        // Slot selection and login must come before any call that reads certificates or signs.
        P11Signer signer = new P11Signer(args[0]);
        signer.setSlot(0);
        signer.login(args[1]);
        QualifiedCertSelector selector = new QualifiedCertSelector();

        File p7mFile = new File(file.getPath() + ".p7m");
        // These are the flag values SignTest uses for an enveloping CAdES signature (true, false,
        // false), here with the TSA client added so a time-stamp is attached.
        P7MDocument p7m = signer.sign(data, selector, true, false, false, tsaClient);
        try (OutputStream out = new FileOutputStream(p7mFile)) {
            p7m.write(out);
        }
        File pdfFile = null;
        // Compares the first five bytes with "%PDF-". Math.min keeps a file shorter than five
        // bytes from throwing, and ISO-8859-1 maps each byte to exactly one character.
        if (new String(data, 0, Math.min(data.length, 5), "ISO-8859-1").equals("%PDF-")) {
            // Takes the first CN of the selected certificate's subject as the signer name shown in
            // the box; indexing [0] requires the subject to carry a CN.
            String name = IETFUtils.valueToString(signer.getSigningCertificate(selector).getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
            PAdESGenerator pades = new PAdESGenerator();
            pades.load(data);
            pades.init(0, 0.05f, 0.8f, 0.6f, 0.12f, "Digitally signed with the Disigon SDK on " + new Date(), "Approval", name,
                    "Italy", "Signature1", PAdESGenerator.SUBFILTER_ETSI_CADES, image);
            // Drops a trailing ".pdf" in any letter case, so "Report.PDF" becomes
            // "Report-signed.pdf"; a name without that ending is kept whole.
            String base = file.getName().replaceFirst("(?i)\\.pdf$", "");
            pdfFile = new File(file.getParentFile(), base + "-signed.pdf");
            Files.write(pdfFile.toPath(), pades.signPDF(signer, selector, true, false, tsaClient));
        }
        signer.logout();
        signer.close();

        // Set up once before any VerifySignatureHelper instance verifies.
        VerifySignatureHelper.init();
        // pdfFile is still null when the input was not a PDF, and that slot is skipped.
        for (File signed : new File[] {p7mFile, pdfFile}) {
            if (signed == null)
                continue;
            VerificationResult result = new VerifySignatureHelper().verify(Files.readAllBytes(signed.toPath()));
            System.out.println(signed + " (" + result.getContentType() + ")");
            print(result.getVerificationInfoList(), "  ");
        }
    }

    /**
     * Recursive: each level of countersignatures and inner signatures is indented two more spaces.
     * A null list prints nothing, which ends the recursion.
     */
    private static void print(List<VerificationInfo> infos, String indent) {
        if (infos == null)
            return;
        for (VerificationInfo vi : infos) {
            System.out.println(indent + vi.getSubject());
            System.out.println(indent + "  type " + vi.getSignatureType() + ", signature " + ok(vi.isSignatureVerified())
                    + ", certificate validity " + ok(vi.isCertificateValidity()) + ", chain " + ok(vi.isCertificateChainVerified())
                    + ", revocation " + new String[] {"good", "REVOKED", "SUSPENDED", "unknown"}[vi.getRevocationStatus()]);
            if (vi.getTimestamp() != null)
                System.out.println(indent + "  time-stamp " + new Date(vi.getTimestamp().getTime()) + " by " + vi.getTimestamp().getSubject());
            print(vi.getCountersignatures(), indent + "  ");
            print(vi.getInnerSignatures(), indent + "  ");
        }
    }

    private static String ok(boolean checked) {
        return checked ? "ok" : "FAILED";
    }
}
