/*
 * Stamps the seal image as a KGSeal annotation on every page the operation runs on, once image and
 * rect are set. before computes one document hash from the page contents. sign builds each
 * annotation: appearance centres the scaled image, rotationApp follows the page rotation, and the
 * seal text and sign time are written. Then the extra executes and the base-info callback may add
 * entries before the annotation is added to the page.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfBoolean;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.PdfTemplate;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 电子印章：在页面上加盖Subtype为KGSeal的注释
 */
public class PdfElectronicSeal extends KGExecute {

    /**
     * 附加信息：invoke放入map的项以字符串写入印章注释
     */
    public interface IBaseinfo {
        /**
         * Null values are skipped when written. The map is written after the standard keys and
         * after the extra executes, so a key it repeats replaces the earlier value.
         */
        void invoke(Map<String, String> map, PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash);
    }

    private String keySN;
    private String unitName;
    private String userName;
    private String signSN;
    private String signName;
    private byte[] image;
    private int width;
    private int height;
    private Rectangle rect;
    private boolean qfzData;
    private IBaseinfo baseinfo;
    private List<KGPdfElectronicExecute> extraExecutes = new ArrayList<KGPdfElectronicExecute>();
    /**
     * 本次执行的文档摘要，所有印章共用
     */
    private String hash;

    public void setSealMsg(String keySN, String unitName, String userName, String signSN, String signName) {
        this.keySN = keySN;
        this.unitName = unitName;
        this.userName = userName;
        this.signSN = signSN;
        this.signName = signName;
    }

    /**
     * width and height only bound the scaling of the image in execute; the annotation's own size
     * comes from rect. ext is not kept.
     */
    public void setImage(byte[] image, String ext, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public void setRect(Rectangle rect) {
        this.rect = rect;
    }

    /**
     * Written to the annotation as the QFZ boolean; here it does not change the placement or the
     * width.
     */
    public void setQfzData(boolean qfzData) {
        this.qfzData = qfzData;
    }

    public void addExtraExecute(KGPdfElectronicExecute execute) {
        extraExecutes.add(execute);
    }

    public void setBaseinfo(IBaseinfo baseinfo) {
        this.baseinfo = baseinfo;
    }

    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        // Computed once before any page, so every annotation added in this run carries the same
        // hash.
        hash = getHash(pdfReader);
    }

    /**
     * 文档摘要：各页内容的SHA-1，大写十六进制
     */
    static String getHash(PdfReader pdfReader) throws IOException {
        // Feeds each page's content stream into one digest in page order. Annotations are not part
        // of the content streams, so adding seals does not change the result.
        KGMessageDigest messageDigest = new KGDefaultMessageDigest();
        for (int p = 1; p <= pdfReader.getNumberOfPages(); p++) {
            messageDigest.update(pdfReader.getPageContent(p));
        }
        // Upper-case hex, so a digest that starts with bytes 0xab and 0x01 begins "AB01".
        return Hex.toHexString(messageDigest.digest()).toUpperCase();
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        // Without an image or a rectangle, nothing is stamped on any page.
        if (image == null || rect == null) {
            return;
        }
        // A new Image is built from the bytes for every page, and scaleToFit keeps its aspect
        // ratio within width × height.
        Image img = Image.getInstance(image);
        img.scaleToFit(width, height);
        sign(pdfReader, pdfStamper, pagen, img, rect);
    }

    /**
     * 在页面的rect处加盖印章图片img
     */
    public void sign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, Image img, Rectangle rect) throws DocumentException, IOException {
        PdfAnnotation annotation = new PdfAnnotation(pdfStamper.getWriter(), rect);
        annotation.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
        // Only the print flag is set, so the seal prints along with the page.
        annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
        PdfTemplate template = appearance(pdfStamper.getWriter(), img, rect.getWidth(), rect.getHeight());
        // Turns the template content to follow the page's /Rotate value; rotations that are not a
        // multiple of 90 throw here.
        rotationApp(template, pdfReader.getPageRotation(pagen));
        annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, template);
        putText(annotation, "KeySN", keySN);
        putText(annotation, "SignSN", signSN);
        putText(annotation, "SignName", signName);
        putText(annotation, "UserName", userName);
        putText(annotation, "UnitName", unitName);
        // Sign time is taken for each annotation, so seals stamped on different pages in one run
        // can carry different times.
        annotation.put(new PdfName("SignTime"), new PdfString(KGDateUtils.dateTime(new Date())));
        annotation.put(new PdfName("QFZ"), new PdfBoolean(qfzData));
        // Extra executes run before the callback and before the annotation is added to the page,
        // so they can still change its dictionary.
        for (KGPdfElectronicExecute execute : extraExecutes) {
            execute.execute(pdfStamper, annotation, pagen, hash);
        }
        if (baseinfo != null) {
            Map<String, String> map = new HashMap<String, String>();
            baseinfo.invoke(map, pdfStamper, annotation, pagen, hash);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                putText(annotation, entry.getKey(), entry.getValue());
            }
        }
        pdfStamper.addAnnotation(annotation, pagen);
    }

    /**
     * A null value writes no key at all. TEXT_UNICODE encoding lets names outside Latin-1, such as
     * Chinese unit names, be kept.
     */
    private static void putText(PdfAnnotation annotation, String key, String value) {
        if (value != null) {
            annotation.put(new PdfName(key), new PdfString(value, PdfObject.TEXT_UNICODE));
        }
    }

    /**
     * width×height的外观，图片按其缩放后的大小居中
     */
    static PdfTemplate appearance(PdfWriter writer, Image img, float width, float height) throws DocumentException {
        // The template is the size of the annotation rectangle. The offsets (width − w)/2 and
        // (height − h)/2 centre the image, so an 80×60 image in a 100×60 box is placed at x 10, y
        // 0.
        PdfTemplate template = PdfTemplate.createTemplate(writer, width, height);
        float w = img.getScaledWidth();
        float h = img.getScaledHeight();
        // The matrix (w, 0, 0, h) stretches the image's unit square to its scaled size, and the
        // last two arguments move it to the centring offset.
        template.addImage(img, w, 0, 0, h, (width - w) / 2, (height - h) / 2);
        return template;
    }
}
