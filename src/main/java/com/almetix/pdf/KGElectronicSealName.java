package com.almetix.pdf;

import com.KGitextpdf.text.pdf.PdfName;

/**
 * 电子印章注释中用到的名称
 */
public class KGElectronicSealName {

    /** 电子印章注释的Subtype */
    public static final PdfName SEAL = new PdfName("KGSeal");

    /** 骑缝章父节点记录子节点的键 */
    public static final PdfName CHILDLIST = new PdfName("ChildList");

    /** 签名数据长度的键 */
    public static final PdfName STRLEN = new PdfName("StrLen");
}
