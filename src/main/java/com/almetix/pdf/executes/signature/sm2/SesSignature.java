/*
 * Holds the parts of a seal signature and encodes them in two DER layouts. buildGbASN1 emits the
 * to-be-signed sequence, certificate, algorithm OID and signature, while buildGmASN1 emits only
 * the to-be-signed sequence and signature. The static helpers build the same kinds of structures
 * from raw inputs without an instance: getToSignData makes a to-be-signed sequence starting with
 * integer 4, and getSesSignature wraps one in the longer layout. Fields are set through the
 * setters before either build method is called.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * @Title: SesSignature
 * @Description: 国密SES签章数据结构
 */
public class SesSignature {
    private static final String GM_SIGNATURE_ALGORITHM="1.2.156.10197.1.501";               //国密签名算法OID
    /**
     * Supplies the inner sequence for both build methods; if it is unset, the NullPointerException
     * is caught and rethrown as that build method's RuntimeException.
     */
    private TbsSign toSign;
    private byte[] cert;
    private String signatureAlgID;
    private byte[] signature;
    private String timeStamp;

    public byte[] buildGbASN1() {
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        try {
            // The element order here (to-be-signed, certificate, OID, signature) is the same order
            // getSesSignature uses.
            ses_signature.add(toSign.buildGbASN1Sequence());
            DEROctetString octetString = new DEROctetString(cert);
            ses_signature.add(octetString);
            ses_signature.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
            ses_signature.add(new DERBitString(signature));
            DERSequence sequence = new DERSequence(ses_signature);
            return sequence.getEncoded();
        } catch (Exception e) {
            //由于流程都在内存中操作，如果出现异常则这里一定是程序出现了BUG!!!
            throw new RuntimeException("组装国办签章错误");
        }
    }

    public byte[] buildGmASN1() {
        ASN1EncodableVector SES_Signature = new ASN1EncodableVector();

        try {
            SES_Signature.add(toSign.buildGmASN1Sequence());
            // The second argument sets zero unused pad bits, so every bit of the last signature
            // byte counts.
            SES_Signature.add(new DERBitString(signature,0));
            DERSequence sequence = new DERSequence(SES_Signature);
            return sequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国密签章错误");
        }
    }

    /**
     * @param toSign     SEQUENCE     -- 签名原文数据
     * @param cert     addition1  DEROctetString
     * @param signature >     DERBitString   -- 签名数据
     * @param timestamp DERBitString   -- 时间戳数据
     * @return
     * @throws IOException
     */
    public static DERSequence getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature, byte[] timestamp) throws IOException {
        //设置DER编码的序列
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        ses_signature.add(toSign);

        DEROctetString octetString = new DEROctetString(cert);
        ses_signature.add(octetString);
        ses_signature.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
        ses_signature.add(new DERBitString(signature));
        // A null timestamp leaves out the fifth element, giving a four-element sequence of the
        // same shape as buildGbASN1's output.
        if (timestamp != null) {
            ses_signature.add(new DERBitString(timestamp));
        }

        //返回编码后的结果
        return new DERSequence(ses_signature);
    }

    /**
     * 获取待签名的数据
     * @param eseal
     * @param date
     * @param dataHash
     * @param propertyInfo
     * @return
     * @throws IOException
     */
    public static DERSequence getToSignData(byte[] eseal, String date, byte[] dataHash, String propertyInfo) throws IOException {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        toSign.add(new DERInteger(4));
        // The seal bytes are parsed so they embed as one nested ASN.1 object; only the first
        // object in them is read.
        ASN1InputStream inputStream = new ASN1InputStream(eseal);
        toSign.add(inputStream.readObject());
        inputStream.close();
        // Unlike GMSesSignature, this method writes the time as a GeneralizedTime, so date must be
        // a string in that type's textual format.
        toSign.add(new DERGeneralizedTime(date));
        toSign.add(new DERBitString(dataHash));
        toSign.add(new DERIA5String(propertyInfo));
        return new DERSequence(toSign);
    }

    public TbsSign getToSign() {
        return toSign;
    }

    public void setToSign(TbsSign toSign) {
        this.toSign = toSign;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public String getSignatureAlgID() {
        return signatureAlgID;
    }

    public void setSignatureAlgID(String signatureAlgID) {
        this.signatureAlgID = signatureAlgID;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
