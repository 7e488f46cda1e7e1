package com.almetix.pdf.executes;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfBoolean;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.VerifyDigitalSignatureSoftVImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取文档中的电子印章，并验证其数字签名
 */
public class PdfElectronicSealDetails {

    /**
     * 电子印章数字签名验证
     */
    public interface PdfElecDigitalSigVerify {
        boolean verify(byte[] sigData, byte[] newDigest, byte[] cert, PdfDictionary annot);
    }

    private PdfReader pdfReader;
    private PdfElecDigitalSigVerify digitalSigVerify = new VerifyDigitalSignatureSoftVImpl();

    public PdfElectronicSealDetails(PdfReader pdfReader) {
        this.pdfReader = pdfReader;
    }

    public void setDigitalSigVerify(PdfElecDigitalSigVerify digitalSigVerify) {
        this.digitalSigVerify = digitalSigVerify;
    }

    /**
     * 按页序返回每个电子印章的信息
     */
    public List<JSONObject> getSeals() throws IOException {
        List<JSONObject> seals = new ArrayList<JSONObject>();
        String hash = null;
        for (int p = 1; p <= pdfReader.getNumberOfPages(); p++) {
            PdfArray annots = pdfReader.getPageN(p).getAsArray(PdfName.ANNOTS);
            if (annots == null) {
                continue;
            }
            for (int i = 0; i < annots.size(); i++) {
                PdfDictionary annot = annots.getAsDict(i);
                if (annot == null || !KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {
                    continue;
                }
                JSONObject seal = new JSONObject();
                seal.put("page", p);
                seal.put("keySN", text(annot, "KeySN"));
                seal.put("signSN", text(annot, "SignSN"));
                seal.put("signName", text(annot, "SignName"));
                seal.put("userName", text(annot, "UserName"));
                seal.put("unitName", text(annot, "UnitName"));
                seal.put("signTime", text(annot, "SignTime"));
                PdfBoolean qfz = annot.getAsBoolean(new PdfName("QFZ"));
                seal.put("qfz", qfz != null && qfz.booleanValue());
                if (annot.get(new PdfName("ESType")) != null) {
                    seal.put("esType", text(annot, "ESType"));
                }
                if (annot.get(new PdfName("TSTime")) != null) {
                    seal.put("tsTime", text(annot, "TSTime"));
                }
                PRStream certSignMsg = (PRStream) annot.getAsStream(new PdfName("certSignMsg"));
                if (certSignMsg != null) {
                    if (hash == null) {
                        hash = PdfElectronicSeal.getHash(pdfReader);
                    }
                    verify(seal, annot, certSignMsg, hash);
                }
                seals.add(seal);
            }
        }
        return seals;
    }

    private void verify(JSONObject seal, PdfDictionary annot, PRStream certSignMsg, String hash) throws IOException {
        byte[] sigData = new String(PdfReader.getStreamBytes(certSignMsg), "UTF-16LE").getBytes("UTF-8");
        PRStream certContext = (PRStream) annot.getAsStream(new PdfName("certContext"));
        String cert = certContext == null ? "" : new String(PdfReader.getStreamBytes(certContext), "UTF-16LE");
        int end = cert.length();
        while (end > 0 && cert.charAt(end - 1) == '\0') {
            end--;
        }
        try {
            seal.put("verified", digitalSigVerify.verify(sigData, hash.getBytes("GBK"), cert.substring(0, end).getBytes("UTF-8"), annot));
        } catch (RuntimeException e) {
            seal.put("verified", false);
            seal.put("message", e.getMessage());
        }
    }

    private static String text(PdfDictionary annot, String key) {
        PdfString value = annot.getAsString(new PdfName(key));
        return value == null ? null : value.toUnicodeString();
    }
}
