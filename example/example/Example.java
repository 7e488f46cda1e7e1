/*
 * Runs the whole signing flow against a local signature server started on the spot. It fetches the
 * first named seal's data, builds an electronic seal with a 113-point square image and an extra
 * SM2 signing step done by the server, and builds a second signature from the second seal name.
 * KGPdfHummer applies both to in.pdf while streaming to outdir/signed.pdf. The written file is
 * then re-read to print each seal's page, names, time and verification result, and the server is
 * stopped at the end.
 */
package example;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdf.executes.PdfSignature4KG;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecuteFactory;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;

/**
 * Stamps the signature server's seal on in.pdf as an electronic seal with an SM2 digital signature,
 * adds a handwritten signature, writes outdir/signed.pdf and prints what verifies.
 * Usage: Example in.pdf outdir
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The provider is added before any server call or PDF work, so algorithms it supplies are
        // available to every step below.
        Security.addProvider(new org.kg.bouncycastle.jce.provider.BouncyCastleProvider());
        StandInServer server = StandInServer.start(0);
        String url = server.getSignatureServerUrl();

        SealInformation info = new KGElectronicSeal(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN,
                StandInServer.PASSWORD, StandInServer.SEAL_NAMES[0]).getSeal();
        PdfElectronicSeal seal = new PdfElectronicSeal();
        seal.setSealMsg(info.getKeySN(), info.getImgUnitName(), info.getImgUserName(), info.getSignSN(), info.getImgSignName());
        // substring(1) drops the first character of the extension, so ".png" is passed as "png";
        // the 113 by 113 size matches the rectangle on the next line.
        seal.setImage(info.getImgValue(), info.getImgFileExt().substring(1), 113, 113);
        // Corners (350,100) and (463,213) give 463-350 = 113 and 213-100 = 113, the same size as
        // the image.
        seal.setRect(new Rectangle(350, 100, 463, 213));
        // The SM2 step signs through the same server URL and KEYSN that supplied the seal.
        seal.addExtraExecute(KGPdfElectronicExecuteFactory.getKGPdfElectronicSigSM2(
                new DigitalSignatureByServerSM2(url, StandInServer.KEYSN)));

        // Uses SEAL_NAMES[1], where the electronic seal used SEAL_NAMES[0].
        PdfSignature4KG signature = new PdfSignature4KG(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN,
                StandInServer.PASSWORD, StandInServer.SEAL_NAMES[1]);
        signature.setPosition(1, 100, 100);

        // args[1] is the output directory and args[0] the input PDF; mkdirs creates the directory
        // if needed, and its result is not checked.
        File out = new File(args[1], "signed.pdf");
        out.getParentFile().mkdirs();
        // The stream is closed when the block ends, so signed.pdf is complete before it is read
        // again below.
        try (OutputStream os = new FileOutputStream(out)) {
            KGPdfHummer hummer = new KGPdfHummer(new PdfReader(args[0]), os);
            hummer.addExecute(seal);
            hummer.addExecute(signature);
            hummer.doExecute();
        }
        System.out.println("Wrote " + out);

        // A fresh PdfReader on the written file; each JSONObject carries page, signName, unitName,
        // signTime and verified, plus message when present.
        for (JSONObject s : new PdfElectronicSealDetails(new PdfReader(out.getPath())).getSeals()) {
            System.out.println("page " + s.get("page") + ": " + s.get("signName") + " (" + s.get("unitName") + ")"
                    + ", signed " + s.get("signTime") + ", verified: " + s.get("verified")
                    + (s.containsKey("message") ? " - " + s.get("message") : ""));
        }
        server.stop();
    }
}
