/*
 * Builds and parses a two-level DER structure. getGMToSignData assembles the seven-field
 * to-be-signed sequence, and getGMSesSignature wraps such a sequence with signature bytes into an
 * outer two-element sequence. getSignatureInfo splits an encoded outer sequence back into its
 * fields by position. The positions it reads match the order the builders write, so a change to
 * field order must be made in both places.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 国密签名编码解码辅助类
 */
public class GMSesSignature {

    /**
     * 获取国密签名格式的数据
     * @param toSign SEQUENCE     -- 签名原文数据
     * @param signature   >     DERBitString   -- 签名数据
     * @return
     * @throws IOException
     */
    public static DERSequence getGMSesSignature(ASN1Sequence toSign, byte[] signature) throws IOException {
        //设置DER编码的序列
        ASN1EncodableVector ses_signature = new ASN1EncodableVector();
        ses_signature.add(toSign);
        // The signature goes in as a BIT STRING after the to-be-signed sequence; getSignatureInfo
        // expects exactly this order, index 0 then index 1.
        ses_signature.add(new DERBitString(signature));

        //返回编码后的结果
        return new DERSequence(ses_signature);
    }

    /**
     * 获取待签名的数据（DERSequence）
     * @param eseal
     * @param date
     * @param dataHash
     * @param propertyInfo
     * @param cert      addition1  DEROctetString
     * @return
     * @throws IOException
     */
    public static DERSequence getGMToSignData(byte[] eseal, String date, byte[] dataHash, String propertyInfo, byte[] cert) throws IOException {
        ASN1EncodableVector toSign = new ASN1EncodableVector();
        toSign.add(new ASN1Integer(2));
        // The seal bytes must already be DER. They are parsed into one ASN.1 object so they nest
        // as a structure rather than as opaque bytes, and getSignatureInfo later requires that
        // object to be a SEQUENCE.
        ASN1InputStream inputStream = new ASN1InputStream(eseal);
        toSign.add(inputStream.readObject());
        inputStream.close();
        // The date string is turned into bytes with the platform default charset, and
        // getSignatureInfo decodes it the same way, so both sides need the same default for the
        // text to round-trip.
        toSign.add(new DERBitString(date.getBytes()));//时间以字节形式写入
        toSign.add(new DERBitString(dataHash));
        toSign.add(new DERIA5String(propertyInfo));
        toSign.add(new DEROctetString(cert));
        // Same OID value as the signature-algorithm constant in SesSignature.
        toSign.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
        return new DERSequence(toSign);
    }

    /**
     * 获取国密签名中的所有字段
     * @param sesSignature
     * @return
     */
    public static SesSignatureStructure getSignatureInfo(byte[] sesSignature) throws IOException {
        ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(sesSignature);

        // Each element is cast to the exact type the builders write; a mismatched type throws
        // ClassCastException, so input built in another layout fails here instead of yielding
        // wrong fields.
        ASN1Sequence toSignSeq = (ASN1Sequence) sequence.getObjectAt(0);
        DERBitString signature = (DERBitString) sequence.getObjectAt(1);

        DERInteger version = (DERInteger) toSignSeq.getObjectAt(0);
        byte[] eseal = ((ASN1Sequence) toSignSeq.getObjectAt(1)).getEncoded();
        DERBitString timeInfo = (DERBitString) toSignSeq.getObjectAt(2);
        DERBitString dataHash = (DERBitString) toSignSeq.getObjectAt(3);
        DERIA5String propertyInfo = (DERIA5String) toSignSeq.getObjectAt(4);
        DEROctetString cert = (DEROctetString)toSignSeq.getObjectAt(5);
        DERObjectIdentifier signatureAlgorithm = (DERObjectIdentifier) toSignSeq.getObjectAt(6);
        SesSignatureStructure signatureInfo = new SesSignatureStructure();
        signatureInfo.setToSign(toSignSeq.getEncoded());
        signatureInfo.setSignature(signature.getBytes());
        signatureInfo.setVersion(version.getValue().intValue());
        signatureInfo.setEseal(eseal);
        signatureInfo.setTimeInfo(new String(timeInfo.getBytes()));
        signatureInfo.setDataHash(dataHash.getBytes());
        signatureInfo.setPropertyInfo(propertyInfo.getString());
        signatureInfo.setCert(cert.getOctets());
        signatureInfo.setSignatureAlgorithm(signatureAlgorithm.getId());
        return signatureInfo;
    }
}
