/*
 * ExternalSignature that captures the bytes passed to sign instead of signing them. It also
 * carries a seal version and a /Contents position that the caller sets. getToSignData returns null
 * until the signing library has called sign.
 */
package com.almetix.pdf;

import com.KGitextpdf.text.pdf.security.ExternalSignature;

/**
 * UKey 在客户端签名时使用：只把待签名数据、印章版本和 /Contents 的位置交给调用方，
 * 由调用方用其密钥签名并写入该位置。
 */
public class DigitalSignatureByKeySM2 implements ExternalSignature {

    private byte[] toSignData;
    private int sealVersion;
    private long contentsPostion;

    @Override
    public String getHashAlgorithm() {
        return "SM3";
    }

    @Override
    public String getEncryptionAlgorithm() {
        return "SM2";
    }

    /**
     * 保存待签名数据并原样返回
     */
    @Override
    public byte[] sign(byte[] message) {
        // Keeps the reference rather than a copy, so later changes to message show through
        // getToSignData.
        this.toSignData = message;
        return message;
    }

    public byte[] getToSignData() {
        return toSignData;
    }

    public int getSealVersion() {
        return sealVersion;
    }

    public void setSealVersion(int sealVersion) {
        this.sealVersion = sealVersion;
    }

    public long getContentsPostion() {
        return contentsPostion;
    }

    public void setContentsPostion(long contentsPostion) {
        this.contentsPostion = contentsPostion;
    }
}
