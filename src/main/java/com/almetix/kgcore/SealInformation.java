/*
 * Plain holder for one seal's identifiers, names and image data. The image extension, width and
 * height are kept as strings and the image bytes as a raw array. Each setter stores exactly what
 * it is given, and nothing in the class checks the fields or links one to another.
 */
package com.almetix.kgcore;

/**
 * 印章信息：图片尺寸单位为厘米
 */
public class SealInformation {
    private String keySN;
    private String signSN;
    private String imgSignName;
    private String imgUserName;
    private String imgUnitName;
    private String imgFileExt;
    /**
     * Width and height are stored as text, so turning them into numbers of centimetres is left to
     * whoever reads them.
     */
    private String imgWidth;
    private String imgHeight;
    /**
     * The setter keeps the caller's array reference and the getter hands back that same reference,
     * so a change made to the array on either side shows through this object.
     */
    private byte[] imgValue;
    private String sealData;

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }

    public String getSignSN() {
        return signSN;
    }

    public void setSignSN(String signSN) {
        this.signSN = signSN;
    }

    public String getImgSignName() {
        return imgSignName;
    }

    public void setImgSignName(String imgSignName) {
        this.imgSignName = imgSignName;
    }

    public String getImgUserName() {
        return imgUserName;
    }

    public void setImgUserName(String imgUserName) {
        this.imgUserName = imgUserName;
    }

    public String getImgUnitName() {
        return imgUnitName;
    }

    public void setImgUnitName(String imgUnitName) {
        this.imgUnitName = imgUnitName;
    }

    public String getImgFileExt() {
        return imgFileExt;
    }

    public void setImgFileExt(String imgFileExt) {
        this.imgFileExt = imgFileExt;
    }

    public String getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public byte[] getImgValue() {
        return imgValue;
    }

    public void setImgValue(byte[] imgValue) {
        this.imgValue = imgValue;
    }

    public String getSealData() {
        return sealData;
    }

    public void setSealData(String sealData) {
        this.sealData = sealData;
    }
}
