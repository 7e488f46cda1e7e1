/*
 * Attaches extra signing data to a PDF signature field. execute writes the stored signature bytes
 * and certificate bytes into the output body as separate streams. It collects references to those
 * streams and a signing time into one dictionary, then stores that dictionary as sealSig inside
 * the field's KG dictionary. The setters fill the two byte arrays, so they must run before execute
 * for that data to be written; when neither has run, sealSig carries only the signing time.
 */
package com.almetix.pdf.executes.signature.customize;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfIndirectObject;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.signature.KGPdfSignaureExecute;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * 扩展签章帮助类.</br>
 * 签章数据,保存在由域名为<code>"KG"</code> 域内.
 */
public class ExtraSignaturePKS7 extends KGPdfSignaureExecute {
    /***
     * 基于base64编码的签名数据.
     */
    private byte[] encodedSig = null;

    /**
     * 签名证书
     */
    private byte[] certBytes = null;

    /* (non-Javadoc)
     * @see com.almetix.pdf.executes.signature.KGPdfSignaureExecute#execute(com.KGitextpdf.text.pdf.PdfStamper, com.KGitextpdf.text.pdf.PdfFormField, int)
     */
    @Override
    public void execute(PdfStamper pdfStamper, PdfFormField sigField, int pagen) {
        try {

            PdfWriter writer = pdfStamper.getWriter();
            PdfDictionary sealSig = new PdfDictionary();

            //base64编码后的签名结果...
            if (encodedSig!=null) {
                // Each byte block is written as an indirect length number plus a stream whose
                // STRLEN entry points at that number, so a 120-byte stream carries a reference to
                // an object holding 120.
                PdfNumber signedNumber = new PdfNumber(encodedSig.length);
                PdfIndirectObject signedNumberIndObj = writer.addToBody(signedNumber);
                PdfStream certSignMsg6 = new PdfStream(encodedSig);
                certSignMsg6.put(KGElectronicSealName.STRLEN, signedNumberIndObj.getIndirectReference());
                PdfIndirectObject certSignMsg6Ref = writer.addToBody(certSignMsg6);
                sealSig.put(new PdfName("certSignMsg6"), certSignMsg6Ref.getIndirectReference());
            }

            //签章指定的证书
            if (certBytes!=null) {
                PdfNumber number = new PdfNumber(certBytes.length);
                PdfIndirectObject indObj = writer.addToBody(number);

                PdfStream certContext = new PdfStream(certBytes);
                certContext.put(KGElectronicSealName.STRLEN, indObj.getIndirectReference());
                PdfIndirectObject certContextRef = writer.addToBody(certContext);
                sealSig.put(new PdfName("certContext"), certContextRef.getIndirectReference());
            }

            //缺省情况签名时间
            sealSig.put(new PdfName("signTime"), new PdfString((KGDateUtils.dateTime(new Date()))));

            //所有签章信息保存在 “KG”中...
            PdfName kgName = new PdfName("KG");
            // An existing KG dictionary on the field is reused, so its other entries survive;
            // putting sealSig into it then replaces any earlier sealSig.
            PdfDictionary kg = sigField.getAsDict(kgName);
            if (kg==null) {
                kg = new PdfDictionary();
                sigField.put(kgName, kg);
            }
            kg.put(new PdfName("sealSig"), sealSig);

        } catch (Exception e) {
            // Any failure while building the objects is rethrown unchecked, so execute declares no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /***
     * 设置签名数据
     * @param encodedSig 签名数据
     */
    public void setEncodedSig(byte[] encodedSig) {
        if (encodedSig==null) throw new IllegalArgumentException("签名数据不能为空（encodedSig）.");
        try {
            KGBase64 base64 = new KGBase64();
            // The base64 text is stored as UTF-16LE bytes, two per character, so a 4-character
            // base64 string becomes 8 bytes, and that byte count is the length execute records.
            this.encodedSig = base64.encode(encodedSig).getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /***
     * 设置签章的证书
     * @param cert    签章使用的证书.
     * @throws CertificateEncodingException
     */
    public void setCert(Certificate cert) throws CertificateEncodingException {
        // Keeps the certificate's encoded form, which execute writes as the certContext stream.
        this.certBytes  = cert.getEncoded();
    }
}
