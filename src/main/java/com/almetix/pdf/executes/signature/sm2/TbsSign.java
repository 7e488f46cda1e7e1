package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 签章的待签名数据
 */
public class TbsSign {
    private int version;
    private byte[] eseal;
    private String timeInfo;
    private byte[] dataHash;
    private String propertyInfo;
    private byte[] cert;

    /** 国标格式（版本4）的待签名数据 */
    public DERSequence buildGbASN1Sequence() throws IOException {
        return SesSignature.getToSignData(eseal, timeInfo, dataHash, propertyInfo);
    }

    /** 国密格式（版本2）的待签名数据 */
    public DERSequence buildGmASN1Sequence() throws IOException {
        return GMSesSignature.getGMToSignData(eseal, timeInfo, dataHash, propertyInfo, cert);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public void setTimeInfo(String timeInfo) {
        this.timeInfo = timeInfo;
    }

    public void setDataHash(byte[] dataHash) {
        this.dataHash = dataHash;
    }

    public void setPropertyInfo(String propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }
}
