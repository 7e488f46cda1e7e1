package com.almetix.pdf.executes.entity;

import org.kg.bouncycastle.asn1.DLSequence;

/**
 * AnalyticalSealUtil 解析出的电子签章信息
 */
public class SignSealInfo {
    private byte[] sesSignature;
    private byte[] tosignData;
    private byte[] hash;
    private byte[] eseal;
    private String version;
    private String esId;
    private String headerVer;
    private String headerbs;
    private String headerfacVer;
    private byte[] picData;
    private String sealType;
    private String sealName;
    private String createDate;
    private String validStart;
    private String validEnd;
    private String certType;
    private DLSequence certList;
    private String timeStamp;
    private byte[] timeData;
    private byte[] signData;
    private String signDate;
    private byte[] cert;

    public byte[] getSesSignature() {
        return sesSignature;
    }

    public void setSesSignature(byte[] sesSignature) {
        this.sesSignature = sesSignature;
    }

    public byte[] getTosignData() {
        return tosignData;
    }

    public void setTosignData(byte[] tosignData) {
        this.tosignData = tosignData;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEsId() {
        return esId;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    public String getHeaderVer() {
        return headerVer;
    }

    public void setHeaderVer(String headerVer) {
        this.headerVer = headerVer;
    }

    public String getHeaderbs() {
        return headerbs;
    }

    public void setHeaderbs(String headerbs) {
        this.headerbs = headerbs;
    }

    public String getHeaderfacVer() {
        return headerfacVer;
    }

    public void setHeaderfacVer(String headerfacVer) {
        this.headerfacVer = headerfacVer;
    }

    public byte[] getPicData() {
        return picData;
    }

    public void setPicData(byte[] picData) {
        this.picData = picData;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getValidStart() {
        return validStart;
    }

    public void setValidStart(String validStart) {
        this.validStart = validStart;
    }

    public String getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public DLSequence getCertList() {
        return certList;
    }

    public void setCertList(DLSequence certList) {
        this.certList = certList;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public byte[] getTimeData() {
        return timeData;
    }

    public void setTimeData(byte[] timeData) {
        this.timeData = timeData;
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public byte[] getCert() {
        return cert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }
}
