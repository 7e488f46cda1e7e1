/*
 * Result type for a parsed electronic seal: header version, identifier, name, certificate list,
 * three dates, maker certificate, signature algorithm and signature value. Getters and setters
 * pass the same references in and out with no copying or checking, so the arrays and the list stay
 * shared with whoever set them.
 */
package com.almetix.kgcore.gm;

import java.util.Date;
import java.util.List;

/**
 * 国密电子印章（SESeal，版本4或版本2）的解析结果，由 SealUtil.getSealInfo 填充
 */
public class SealGM {

    /** 印章版本号（印章头） */
    private int version;
    /** 电子印章标识 */
    private String esId;
    /** 印章名称 */
    private String sealName;
    /** 证书列表（DER编码） */
    private List<byte[]> certList;
    /** 制章日期 */
    private Date createDate;
    /** 有效起始时间 */
    private Date validStart;
    /** 有效结束时间 */
    private Date validEnd;
    /** 制章人证书（DER编码） */
    private byte[] cert;
    /** 签名算法标识符 */
    private String signatureAlgorithm;
    /** 制章人对印章的签名值 */
    private byte[] signData;

    /**
     * After parsing this is 4 or 2, because the parser throws for any other version.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getEsId() {
        return esId;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    /**
     * The parser sets an empty list before reading the property, so after a successful parse this
     * is never null, even when the seal holds no certificates.
     */
    public List<byte[]> getCertList() {
        return certList;
    }

    public void setCertList(List<byte[]> certList) {
        this.certList = certList;
    }

    /**
     * The three dates take the order in which their time values appear in the property: creation
     * first, then start, then end.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Holds the content bytes of the BIT STRING as the parser read them.
     */
    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }
}
