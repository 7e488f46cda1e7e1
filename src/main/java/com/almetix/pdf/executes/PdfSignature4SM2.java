package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.authorization.AuthorizationType;
import com.almetix.pdf.utils.KGPropertyUtils;

import java.io.IOException;

/**
 * Signature step whose property data is supplied by the caller through setKGPropertyInfo instead
 * of being read from a seal. It never sets the image itself.
 */
@AuthorizationType(hasAuth = true)
public class PdfSignature4SM2 extends PdfSignature {
    /**
     * A null keySN means before() writes no property at all. The other fields are not checked.
     */
    private String keySN;
    //用户名称
    private String userName;
    //单位名称
    private String unitName;
    //签章编号
    private String signSN;
    //签章名称
    private String signName;
    //签名类型 0:简易签名 1:防抵赖签名
    private String signatureType;
    //硬件特征信息
    private String mac;
    //IP地址信息
    private String ip;
    //印章防伪信息
    private String scanStamp;
    //扫码人员ID
    private String scanUserId;
    //扫码人员名称
    private String scanUserName;

    /**
     * 设置KGPDF权限信息。
     *
     * @param keySN    UKey编号
     * @param userName 用户名称
     * @param unitName 单位名称
     * @param signSN   签章编号
     * @param signName 签章名称
     */
    public void setKGPropertyInfo(String keySN, String userName, String unitName, String signSN, String signName) {
        this.keySN = keySN;
        this.userName = userName;
        this.unitName = unitName;
        this.signSN = signSN;
        this.signName = signName;
        // Defaults are type "0", an empty mac and a fixed IP string. The scan fields are left
        // untouched, so values from an earlier eleven-argument call still reach kgProperty.
        this.signatureType = "0";
        this.mac = "";
        this.ip = "127.0.0.1";
    }


    /**
     * 设置KGPDF权限信息。
     *
     * @param keySN         UKey编号
     * @param userName      用户名称
     * @param unitName      单位名称
     * @param signSN        签章编号
     * @param signName      签章名称
     * @param signatureType 签名类型 0:简易签名 1:防抵赖签名
     * @param mac           硬件特征信息
     * @param ip            IP地址信息
     */
    public void setKGPropertyInfo(String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip) {
        // The scan fields are not reset here either. Stale scan values from a previous call on the
        // same instance stay in effect.
        this.keySN = keySN;
        this.userName = userName;
        this.unitName = unitName;
        this.signSN = signSN;
        this.signName = signName;
        this.signatureType = signatureType;
        this.mac = mac;
        this.ip = ip;
    }


    /**
     * 设置KGPDF权限信息。
     *
     * @param keySN         UKey编号
     * @param userName      用户名称
     * @param unitName      单位名称
     * @param signSN        签章编号
     * @param signName      签章名称
     * @param signatureType 签名类型 0:简易签名 1:防抵赖签名
     * @param mac           硬件特征信息
     * @param ip            IP地址信息
     * @param scanStamp     印章防伪信息
     * @param scanUserId    扫码人员ID
     * @param scanUserName  扫码人员名称
     */
    public void setKGPropertyInfo(String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip, String scanStamp, String scanUserId, String scanUserName) {
        // Only this overload sets the scan fields. They may be null, as the nine-argument
        // kgProperty passes null for all three.
        this.keySN = keySN;
        this.userName = userName;
        this.unitName = unitName;
        this.signSN = signSN;
        this.signName = signName;
        this.signatureType = signatureType;
        this.mac = mac;
        this.ip = ip;
        this.scanStamp = scanStamp;
        this.scanUserId = scanUserId;
        this.scanUserName = scanUserName;
    }

    @Override
    public void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        // If no setter was called, keySN is null and no property is added. Any other null field is
        // passed through unchanged.
        if (keySN != null) {
            this.kgProperty(pdfReader, keySN, userName, unitName, signSN, signName, signatureType, mac, ip, scanStamp, scanUserId, scanUserName);
        }
        // Runs whether or not a property was set.
        addText2Img();
    }

    /**
     * 添加KGPDF权限。
     *
     * @param keySN         UKey编号
     * @param userName      用户名称
     * @param unitName      单位名称
     * @param signSN        签章编号
     * @param signName      签章名称
     * @param signatureType 签名类型 0:简易签名 1:防抵赖签名
     * @param mac           硬件特征信息
     * @param ip            IP地址信息
     */
    public void kgProperty(PdfReader pdfReader, String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip) {
        kgProperty(pdfReader, keySN, userName, unitName, signSN, signName, signatureType, mac, ip, null, null, null);
    }

    /**
     * 添加KGPDF权限。
     *
     * @param keySN         UKey编号
     * @param userName      用户名称
     * @param unitName      单位名称
     * @param signSN        签章编号
     * @param signName      签章名称
     * @param signatureType 签名类型 0:简易签名 1:防抵赖签名
     * @param mac           硬件特征信息
     * @param ip            IP地址信息
     * @param scanStamp     印章防伪信息。
     * @param scanUserId    扫码人员ID。
     * @param scanUserName  扫码人员名称。
     */
    public void kgProperty(PdfReader pdfReader, String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip, String scanStamp, String scanUserId, String scanUserName) {
        String kgProperty = KGPropertyUtils.getKGProperty(pdfReader, keySN, userName, unitName, signSN, signName, signatureType, mac, ip, scanStamp, scanUserId, scanUserName);
        // getBytes() uses the platform default charset, so the stored bytes for non-ASCII values
        // depend on the JVM's default encoding.
        this.setKGProperty(kgProperty.getBytes());
    }

}
