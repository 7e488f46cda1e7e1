/*
 * Produces a signature and a certificate for a seal annotation and attaches both as PDF streams
 * under the annotation keys /certSignMsg and /certContext. The setter called last picks the mode
 * held in sigType. Mode 0 uses the strings given to setSig. Mode 1 signs with a PFX stream through
 * KGSignature and wraps the result as PKCS#7. Mode 2 hands signing to a DigitalSignature, using
 * either RSA with PKCS#7 or SM2, which becomes a SES_Signature structure when the seal data is
 * version 4. Once the stream references exist, later execute calls on the same instance reuse
 * them.
 */
package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfIndirectObject;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 签名算法设置 
 *   KGPdfElectronicSig pdfSig=new KGPdfElectronicSig();
 *   pdfSig.setSignatureAlgorithm("RSA或者SM2");
 *   默认为RSA
 *   
 * 数字证书设置：
 * 	1、InputStream stream, String pwd
 *   KGPdfElectronicSig pdfSig=new KGPdfElectronicSig();
 *   pdfSig.setCertMsg(InputStream stream, String pwd);
 *   
 *  2、DigitalSignature digitalSignature
 *   KGPdfElectronicSig pdfSig=new KGPdfElectronicSig();
 *   pdfSig.setCertMsg(digitalSignature);
 */
public class KGPdfElectronicSig extends KGPdfElectronicExecute {

    /**
     * 0 means the setSig strings are used as they are, 1 the PFX stream, 2 the DigitalSignature
     * object; each setCertMsg overload sets its own value.
     */
    private int sigType = 0;

    private String certSignMsg;

    private String certContext;

    private String pwd;

    private InputStream pfxStream;

    private DigitalSignature digitalSignature;

    /**
     * Once this is non-null, execute attaches it instead of writing a new stream; setRef can
     * supply a reference written elsewhere.
     */
    private PdfIndirectReference refCertSignMsg;

    private PdfIndirectReference refCertContext;
    /**
     * Built from pfxStream on the first mode-1 execute and reused afterwards, so the stream is
     * read only once.
     */
    private KGSignature kgSignature;

    /**
     * Checked only in mode 2, where any value other than RSA or SM2 makes execute fail.
     */
    private String signatureAlgorithm = "RSA";

    /**
     * Last-resort SM2 certificate bytes, used when the signer returns no chain and is not a
     * DigitalSignatureCertBytes.
     */
    private byte[] sm2Cert;

    /**
     * Base64 seal data; when it parses as version 4, SM2 signing produces a SES_Signature instead
     * of a bare signature.
     */
    private String sealData;

    /**
     * Written as /ESType on the annotation when non-null; the version-4 SM2 path sets it to GMV4
     * before execute reads it.
     */
    private String esType;

    /** 设置数字证书直接签名信息
     * 
     * @param certSignMsg
     *            签名约章签名结果
     * @param certContext
     *            签名约章签名证书的CERBASE64串
     */
    @Deprecated
    public void setSig(String certSignMsg, String certContext) {
        // Mode 0 skips signing, so these strings are what execute writes, unless references were
        // supplied already.
        this.sigType = 0;
        this.certSignMsg = certSignMsg;
        this.certContext = certContext;
    }

    /** 设置数字证书方式1
     * 
     * @param stream
     *            证书数据流
     * @param pwd
     *            证书密码
     */
    public void setCertMsg(InputStream stream, String pwd) {
        // The same pwd is passed to KGSignature for both of its password arguments.
        this.sigType = 1;
        this.pfxStream = stream;
        this.pwd = pwd;
    }

    /** 设置数字证书方式2
     * @param digitalSignature
     *            数字证书对象
     */
    public void setCertMsg(DigitalSignature digitalSignature) {
        this.sigType = 2;
        this.digitalSignature = digitalSignature;
    }

    /** 设置有参考的签名信息
     * 
     * @param refCertSignMsg
     *            签名约章签名结果对象
     * @param refCertContext
     *            签名约章签名证书的CERBASE64串对象
     */
    public void setRef(PdfIndirectReference refCertSignMsg, PdfIndirectReference refCertContext) {
        // References set here make execute skip writing the matching stream, so several
        // annotations can share one object.
        this.refCertContext = refCertContext;
        this.refCertSignMsg = refCertSignMsg;
    }

    @Override
    public void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        try {
            if (this.sigType == 1) {
                KGBase64 base64 = new KGBase64();
                // The signed data is the hash string itself, encoded as GBK bytes; no digest is
                // recomputed here.
                byte[] hashData = hash.getBytes("GBK");
                if (kgSignature == null) {
                    kgSignature = new KGSignature(pfxStream, pwd, pwd);
                }
                kgSignature.update(hashData);
                byte[] digest = kgSignature.sign();
                Certificate[] chain = kgSignature.getChain();
                // Builds a PKCS#7 container around an externally produced RSA signature, with the
                // signed bytes passed as its RSA data; the DER encoding is then stored
                // base64-encoded.
                PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);
                pkcs7.setExternalDigest(digest, hashData, "RSA");
                byte[] p7 = pkcs7.getEncodedPKCS7();
                // The first chain entry is taken as the signer certificate and wrapped in PEM
                // armour; an empty chain throws here.
                String cert = "-----BEGIN CERTIFICATE-----\n" + base64.encode(chain[0].getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                this.certSignMsg = base64.encode(p7);
                this.certContext = cert;

            } else if (this.sigType == 2 && this.digitalSignature != null) {
                if ("RSA".equals(this.signatureAlgorithm)) {
                    sigWithRSA(hash);
                } else if ("SM2".equals(this.signatureAlgorithm)) {
                    sigWithSM2(hash);
                } else {
                    throw new RuntimeException("不支持数字签名算法：" + this.signatureAlgorithm);
                }
            }
            if (this.esType != null) {
                annotation.put(new PdfName("ESType"), new PdfString(this.esType));
            }

            if (this.refCertSignMsg == null) {
                // Stored as UTF-16LE, so "AB" becomes the bytes 41 00 42 00.
                byte[] streambyte = this.certSignMsg.getBytes("UTF-16LE");
                PdfStream certSignMsgStream = new PdfStream(streambyte);
                PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certSignMsgStream);
                this.refCertSignMsg = refObj.getIndirectReference();
            }
            annotation.put(new PdfName("certSignMsg"), this.refCertSignMsg);

            if (this.refCertContext == null) {
                byte[] streambyte = this.certContext.getBytes("UTF-16LE");
                byte[] tmp = streambyte;
                // The buffer is doubled: for n encoded bytes the stream holds 2n bytes, and the
                // last n are zero.
                streambyte = new byte[tmp.length * 2];
                System.arraycopy(tmp, 0, streambyte, 0, tmp.length);
                PdfStream certContextStream = new PdfStream(streambyte);
                PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certContextStream);
                this.refCertContext = refObj.getIndirectReference();
            }
            annotation.put(new PdfName("certContext"), this.refCertContext);

            pdfStamper.markUsed(annotation);
        } catch (KGServerInterfaceErrorException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Follows the same steps as mode 1, except that the signature and the chain come from the
     * DigitalSignature object.
     */
    private void sigWithRSA(String hash) throws Exception {
        KGBase64 base64 = new KGBase64();
        byte[] hashData = hash.getBytes("GBK");
        byte[] digest = this.digitalSignature.sign(hashData);
        Certificate[] chain = this.digitalSignature.getCertificate();
        PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);
        pkcs7.setExternalDigest(digest, hashData, "RSA");
        byte[] p7 = pkcs7.getEncodedPKCS7();
        String cert = "-----BEGIN CERTIFICATE-----\n" + base64.encode(chain[0].getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        this.certSignMsg = base64.encode(p7);
        this.certContext = cert;
    }

    private void sigWithSM2(String hash) throws Exception {
        KGBase64 base64 = new KGBase64();
        byte[] hashData = hash.getBytes("GBK");
        byte[] digest = null;
        byte[] certdata = null;
        //签名数据V4为ses_Signature
        int ver = 0;
        if (this.sealData != null && !this.sealData.equals("")) {
            SealGM sealgm = SealUtil.getSealInfo(base64.decode(this.sealData));
            ver = sealgm.getVersion();
        }
        if (ver == 4) {
            //ses_Signature
            //获取ses_Signature需要的时间戳字符串
            byte[] gmData = base64.decode(this.sealData);

            Date timeDate = Calendar.getInstance().getTime();
            // Current time in GMT as yyyyMMddHHmmss followed by Z, fifteen characters in all.
            String date = KGDateUtils.format2GMTTime(timeDate,"yyyyMMddHHmmss") + "Z";
            //获取SM3摘要值
            byte[] newSM3Hash = SM3Utils.sm3Digest(hashData);
            //要签名的Der类型数据
            DERSequence tosigndataSeq = SesSignature.getToSignData(gmData, date, newSM3Hash, "hash");
            // In the version-4 path the signer signs these DER bytes, not the raw hash.
            byte[] toSignData = tosigndataSeq.getEncoded();
            this.setEsType("GMV4");
            if (this.digitalSignature instanceof DigitalSignatureByServerSM2) {
                ((DigitalSignatureByServerSM2)this.digitalSignature).setClientVerify(false);
            }
            digest = this.digitalSignature.sign(toSignData);
            // Here the signer's output is treated as base64 text and decoded to the raw signature
            // bytes.
            digest = base64.decode(new String(digest));
            Certificate[] chain = this.digitalSignature.getCertificate();

            // The certificate comes from the first chain entry, else from a
            // DigitalSignatureCertBytes signer, else from sm2Cert.
            if (chain != null) {
                certdata = chain[0].getEncoded();
            } else {
                if (this.digitalSignature instanceof DigitalSignatureCertBytes) {
                    DigitalSignatureCertBytes digitalSignatureCertBytes = (DigitalSignatureCertBytes)this.digitalSignature;
                    certdata = digitalSignatureCertBytes.getCert();
                } else {
                    certdata = this.sm2Cert;
                }
            }
            byte[] timestamp = null;
            // timeStampInter is inherited; without it, a null timestamp goes into the
            // SES_Signature.
            if (this.timeStampInter != null) {
                timestamp = this.timeStampInter.getTimeStamp(digest);
            }
            digest = SesSignature.getSesSignature(tosigndataSeq, certdata, digest, timestamp).getEncoded();
            //数字签名存放的字段
            digest = base64.encode(digest).getBytes("UTF-8");
        } else {
            // Outside version 4, the GBK hash bytes are signed directly and the signer's output is
            // stored as returned.
            digest = this.digitalSignature.sign(hashData);
            Certificate[] chain = this.digitalSignature.getCertificate();
            if (chain != null) {
                certdata = chain[0].getEncoded();
            } else {
                if (this.digitalSignature instanceof DigitalSignatureCertBytes) {
                    DigitalSignatureCertBytes digitalSignatureCertBytes = (DigitalSignatureCertBytes)this.digitalSignature;
                    certdata = digitalSignatureCertBytes.getCert();
                } else {
                    certdata = this.sm2Cert;
                }
            }
        }
        String cert = "-----BEGIN CERTIFICATE-----\n" + base64.encode(certdata)
                + "\n-----END CERTIFICATE-----\n";
        // Converted to text with the platform default charset.
        this.certSignMsg = new String(digest);
        this.certContext = cert;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSm2Cert() {
        return sm2Cert;
    }

    public void setSm2Cert(byte[] sm2Cert) {
        this.sm2Cert = sm2Cert;
    }

    public String getEsType() {
        return esType;
    }

    public void setEsType(String esType) {
        this.esType = esType;
    }

    public String getSealData() {
        return sealData;
    }

    public void setSealData(String sealData) {
        this.sealData = sealData;
    }

    public DigitalSignature getDigitalSignature() {
        return digitalSignature;
    }

}
