/*
 * Checks that the signing executes (PdfSignature4KG, PdfSignature4SM2 and the extra PKCS#7
 * execute) and DeleteSignature change the PDF as expected. Each test runs them through
 * TestSupport.run on a generated PDF. It then opens the output bytes with a new reader and checks
 * the signature fields in AcroForm order, the widgets on each page, the JSON parsed from each
 * field's KGPROPERTY stream and the LogEntity filled in during signing. Seam signatures take a map
 * from page to image and give one field for each mapped page. The deletion tests start from the
 * same three-field document and delete all fields, the last field, or the last field of a given
 * keySN.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.entity.LogEntity;
import com.almetix.pdf.executes.signature.customize.ExtraSignaturePKS7;
import org.junit.Test;
import standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import static com.almetix.TestSupport.*;
import static org.junit.Assert.*;

public class SignatureTest {

    /** The signature widgets of the PDF, in AcroForm order. */
    static List<PdfDictionary> fields(byte[] pdf) throws Exception {
        // Keeps only fields whose /FT is /Sig, so any other form fields cannot shift the indexes
        // the tests use.
        PdfArray fields = new PdfReader(pdf).getAcroForm().getAsArray(PdfName.FIELDS);
        List<PdfDictionary> list = new ArrayList<PdfDictionary>();
        for (int i = 0; i < fields.size(); i++) {
            if (PdfName.SIG.equals(fields.getAsDict(i).getAsName(PdfName.FT))) {
                list.add(fields.getAsDict(i));
            }
        }
        return list;
    }

    static JSONObject property(PdfDictionary field) throws Exception {
        // The property stream is parsed by DeleteSignature's own parser, so these checks read the
        // same JSON that deletion uses for keySN matching.
        return new DeleteSignature().parseKgProperty((PRStream) field.getAsStream(new PdfName("KGPROPERTY")));
    }

    static int annotCount(byte[] pdf, int page) throws Exception {
        // Pages are 1-based. Every /Annots entry counts, whatever its subtype, and a page without
        // /Annots counts as zero.
        PdfArray annots = new PdfReader(pdf).getPageN(page).getAsArray(PdfName.ANNOTS);
        return annots == null ? 0 : annots.size();
    }

    /**
     * Each signature has the same image (drawn at 80 by 60) and the same position. Only the keySN
     * and the page vary, which is what the deletion tests need to tell signatures apart.
     */
    static PdfSignature4SM2 sm2Signature(String keySN, int page) throws Exception {
        PdfSignature4SM2 signature = new PdfSignature4SM2();
        signature.setImage(server().getMaterial().getPng(), "png", 80, 60);
        signature.setPosition(page, 100, 200);
        signature.setKGPropertyInfo(keySN, "User", "Unit", "S9", "Name");
        return signature;
    }

    @Test
    public void signatureFromKeyFile() throws Exception {
        File key = temp(".key");
        server().writeKeyFile(key.toPath());
        // Key index 0 selects the first seal in the key file, so the SIGN_SN[0] and SEAL_NAMES[0]
        // checks below depend on it.
        PdfSignature4KG signature = new PdfSignature4KG(key.getPath(), 0, StandInServer.PASSWORD);
        signature.setPosition(2, 100, 200);
        LogEntity log = new LogEntity();
        signature.setLogEntity(log);
        byte[] out = run(pdf(2), signature);
        List<PdfDictionary> fields = fields(out);
        assertEquals(1, fields.size());
        // Only page 2 was asked for, so page 1 must stay free of widgets.
        assertEquals(0, annotCount(out, 1));
        assertEquals(1, annotCount(out, 2));
        float[] rect = new float[4];
        for (int i = 0; i < 4; i++) {
            rect[i] = fields.get(0).getAsArray(PdfName.RECT).getAsNumber(i).floatValue();
        }
        assertEquals(100, rect[0], 0.01);
        // The cast drops the fraction of four centimetres in pixels, so the widget width is
        // expected to be a whole number.
        assertEquals((int) (4.0f * signature.cm2px()), rect[2] - rect[0], 0.01);
        JSONObject property = property(fields.get(0));
        assertEquals(StandInServer.KEYSN, property.getString("keySN"));
        assertEquals(StandInServer.USER_NAME, property.getString("userName"));
        assertEquals(StandInServer.UNIT_NAME, property.getString("unitName"));
        assertEquals(StandInServer.SIGN_SN[0], property.getString("signSN"));
        assertEquals(StandInServer.SEAL_NAMES[0], property.getString("signName"));
        // The log entity is filled in during the run, so these values are only there after run()
        // has returned.
        assertEquals(StandInServer.SIGN_SN[0], log.getSignSN());
        assertEquals("13", log.getLogSort());
    }

    @Test
    public void signatureFromServerByNameAndIndex() throws Exception {
        String url = server().getSignatureServerUrl();
        // The first signature chooses its seal by name and the second by index. Fields come back
        // in run order, so index 0 below is byName and index 1 is byIndex.
        PdfSignature4KG byName = new PdfSignature4KG(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, StandInServer.PASSWORD, StandInServer.SEAL_NAMES[1]);
        byName.setPosition(1, 50, 50);
        byName.resetImageSize(90, 45);
        PdfSignature4KG byIndex = new PdfSignature4KG(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, StandInServer.PASSWORD, 0);
        byIndex.setPosition(1, 300, 50);
        List<PdfDictionary> fields = fields(run(pdf(1), byName, byIndex));
        assertEquals(StandInServer.SEAL_NAMES[1], property(fields.get(0)).getString("signName"));
        // The signature sits at x 50, so urx minus 50 is the width that resetImageSize(90, 45)
        // set.
        assertEquals(90, fields.get(0).getAsArray(PdfName.RECT).getAsNumber(2).floatValue() - 50, 0.01);
        assertEquals(StandInServer.SIGN_SN[0], property(fields.get(1)).getString("signSN"));
    }

    @Test
    public void signatureWithCallersImageAndProperty() throws Exception {
        PdfSignature4SM2 signature = sm2Signature("K1", 1);
        // The 11-argument property call replaces the five values set in sm2Signature, which is why
        // the keySN read back is K2 and not K1.
        signature.setKGPropertyInfo("K2", "U2", "N2", "S2", "Name2", "1", "mac", "10.0.0.1", "scan", "id", "who");
        signature.setText2Img("Approved");
        PdfSignature4SM2 eight = sm2Signature("K1", 1);
        eight.setKGPropertyInfo("K3", "U3", "N3", "S3", "Name3", "1", "mac", "10.0.0.2");
        byte[] original = server().getMaterial().getPng();
        List<PdfDictionary> fields = fields(run(pdf(1), signature, eight));
        JSONObject property = property(fields.get(0));
        assertEquals("K2", property.getString("keySN"));
        assertEquals("Name2", property.getString("signName"));
        assertEquals("U3", property(fields.get(1)).getString("userName"));
        java.awt.image.BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(signature.getImage()));
        java.awt.image.BufferedImage before = ImageIO.read(new ByteArrayInputStream(original));
        int changed = 0;
        // Scans only the bottom quarter of the image, where the text is expected: a 100-pixel-tall
        // image is scanned from row 75 to row 99. The loop bounds come from the drawn image, so
        // the original must be at least as large.
        for (int y = drawn.getHeight() * 3 / 4; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                changed += drawn.getRGB(x, y) != before.getRGB(x, y) ? 1 : 0;
            }
        }
        assertTrue(changed > 0);
    }

    @Test
    public void extraPkcs7DataOnField() throws Exception {
        PdfSignature4SM2 signature = sm2Signature("K1", 1);
        ExtraSignaturePKS7 pkcs7 = new ExtraSignaturePKS7();
        pkcs7.setEncodedSig(new byte[]{1, 2, 3});
        pkcs7.setCert(server().getMaterial().getRsaCert());
        signature.addExtraExecute(pkcs7);
        PdfDictionary sealSig = fields(run(pdf(1), signature)).get(0).getAsDict(new PdfName("KG")).getAsDict(new PdfName("sealSig"));
        // The encoded signature {1, 2, 3} is stored in Base64 ("AQID") as UTF-16LE bytes, while
        // certContext holds the raw DER certificate.
        assertEquals("AQID", new String(PdfReader.getStreamBytes((PRStream) sealSig.getAsStream(new PdfName("certSignMsg6"))), "UTF-16LE"));
        assertArrayEquals(server().getMaterial().getRsaCert().getEncoded(), PdfReader.getStreamBytes((PRStream) sealSig.getAsStream(new PdfName("certContext"))));
        assertNotNull(sealSig.getAsString(new PdfName("signTime")));
    }

    @Test
    public void seamSignatureSharesNameAndValue() throws Exception {
        PdfSignature4SM2 signature = sm2Signature("K1", 1);
        Map<Integer, byte[]> parts = new HashMap<Integer, byte[]>();
        parts.put(1, server().getMaterial().getPng());
        parts.put(3, server().getMaterial().getPng());
        signature.setQfzSealMap(parts);
        // The map keys are pages 1 and 3, so page 2 gets no widget even though it lies between
        // them.
        byte[] out = run(pdf(3, 3), signature);
        List<PdfDictionary> fields = fields(out);
        // page 3 has /Rotate 90: the appearance turns with it
        assertEquals("[0, 1, -1, 0, 0, 0]", String.valueOf(appearance(out, 3).get(PdfName.MATRIX)));
        assertEquals(2, fields.size());
        // The same /T on both widgets means the two seam fields count as one signature. /V is
        // compared by its printed form.
        assertEquals(fields.get(0).getAsString(PdfName.T).toString(), fields.get(1).getAsString(PdfName.T).toString());
        assertEquals(fields.get(0).get(PdfName.V).toString(), fields.get(1).get(PdfName.V).toString());
        assertEquals(1, annotCount(out, 1));
        assertEquals(0, annotCount(out, 2));
        assertEquals(1, annotCount(out, 3));
    }

    @Test
    public void deleteSignatures() throws Exception {
        PdfSignature4SM2 seam = sm2Signature("K1", 1);
        Map<Integer, byte[]> parts = new HashMap<Integer, byte[]>();
        parts.put(1, server().getMaterial().getPng());
        parts.put(2, server().getMaterial().getPng());
        seam.setQfzSealMap(parts);
        // The seam across pages 1 and 2 adds two fields, and the second run adds a K2 signature on
        // page 2, giving three fields and two widgets on page 2.
        byte[] signed = run(run(pdf(2), seam), sm2Signature("K2", 2));
        assertEquals(3, fields(signed).size());
        assertEquals(1, annotCount(signed, 1));
        assertEquals(2, annotCount(signed, 2));

        // the same with the last widget lacking its optional /P (page) entry
        byte[] noPage = edit(signed, s -> s.getReader().getPageN(2).getAsArray(PdfName.ANNOTS).getAsDict(1).remove(PdfName.P));
        for (byte[] in : new byte[][]{signed, noPage}) {
            byte[] all = run(in, new DeleteSignature());
            assertEquals(0, fields(all).size());
            assertEquals(0, annotCount(all, 1) + annotCount(all, 2));
        }

        DeleteSignature last = new DeleteSignature();
        last.deleteLastOne();
        // Only the K2 field goes: two seam fields remain, and one widget is left on page 2.
        byte[] lastDeleted = run(signed, last);
        assertEquals(2, fields(lastDeleted).size());
        assertEquals(1, annotCount(lastDeleted, 2));
        DeleteSignature seamLast = new DeleteSignature();
        seamLast.deleteLastOne();
        // The seam is now the last signature, and a single deleteLastOne removes both its fields
        // and both widgets.
        byte[] seamDeleted = run(lastDeleted, seamLast);
        assertEquals(0, fields(seamDeleted).size());
        assertEquals(0, annotCount(seamDeleted, 1) + annotCount(seamDeleted, 2));

        DeleteSignature ofK2 = new DeleteSignature();
        ofK2.deleteLastOne("K2");
        assertEquals(2, fields(run(signed, ofK2)).size());
        DeleteSignature ofOther = new DeleteSignature();
        // The last signature belongs to K2, so asking to delete K1's last one must fail.
        ofOther.deleteLastOne("K1");
        try {
            run(signed, ofOther);
            fail();
        } catch (RuntimeException e) {
            // run() wraps the failure, so the message says, on the cause, that the last seal was
            // not applied by this keysn user.
            assertEquals("删除失败：文档中的最后一个印章不是该keysn用户加盖！", e.getCause().getMessage());
        }
    }
}
