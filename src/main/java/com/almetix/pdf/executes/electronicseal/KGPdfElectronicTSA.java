/*
 * Puts TSTime and TSCert entries into a signature annotation. When an IElecTSA is set, it is sent
 * the hash, and its results replace strings given through setTSA or setRSA. TSTime is
 * base64-decoded into a PdfString. TSCert bytes are written as a stream in the stamper's writer
 * body and linked by an indirect reference. Once both objects exist, later execute calls reuse
 * them, so every annotation stamped by one instance carries the same timestamp.
 */
package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfIndirectObject;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;

/**
 * 时间戳。
 */
public class KGPdfElectronicTSA extends KGPdfElectronicExecute {

    /**
     * Base64 text for the time; the certificate is kept as plain text and stored as its bytes.
     */
    private String tSTime;
    private String tSCert;
    private IElecTSA elecTSA;
    /**
     * Cached PDF objects, assigned only inside execute.
     */
    private PdfString str_tsTime;
    private PdfIndirectReference ref_tsCert;

    /**
     * 此方法已废弃,由[setTSA]取代
     *
     * @param tSTime
     * @param tSCert
     */
    @Deprecated
    public void setRSA(String tSTime, String tSCert) {
        this.tSCert = tSCert;
        this.tSTime = tSTime;
    }

    /**
     * 设置时间戳权限，如果[setTSA(IElecTSA elecTSA)]已经设置，则此方法无效。
     *
     * @param tSTime
     * @param tSCert
     */
    public void setTSA(String tSTime, String tSCert) {
        this.tSCert = tSCert;
        this.tSTime = tSTime;
    }

    /**
     * 设置时间戳电子印章权限生成器，如果设置，则 setTSA(String tSTime, String tSCert) 为无效。
     *
     * @param elecTSA 时间戳电子印章权限生成器
     */
    public void setTSA(IElecTSA elecTSA) {
        this.elecTSA = elecTSA;
    }

    /**
     * Reuse needs both cached objects; if only one was produced, each call requests the timestamp
     * again.
     */
    @Override
    public void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        // 已生成过时间戳对象时直接复用
        if (str_tsTime != null && ref_tsCert != null) {
            annotation.put(new PdfName("TSTime"), str_tsTime);
            annotation.put(new PdfName("TSCert"), ref_tsCert);
            return;
        }

        KGBase64 base64 = new KGBase64();
        if (elecTSA != null) {
            // A generator returning null overwrites any strings set earlier with null.
            elecTSA.sendTsaRequest(hash);
            tSTime = elecTSA.getTSTime();
            tSCert = elecTSA.getTSCert();
        }

        if (tSTime != null) {
            str_tsTime = new PdfString(base64.decode(tSTime));
            annotation.put(new PdfName("TSTime"), str_tsTime);
        }

        if (tSCert != null) {
            byte[] tscertData = tSCert.getBytes();
            PdfStream stream = new PdfStream(tscertData);
            // The Length entry equals the byte count written to the stream.
            stream.put(PdfName.LENGTH, new PdfNumber(tscertData.length));
            try {
                PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(stream);
                ref_tsCert = refObj.getIndirectReference();
                annotation.put(new PdfName("TSCert"), ref_tsCert);
            } catch (IOException e) {
                // Wrapped because execute declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

}
