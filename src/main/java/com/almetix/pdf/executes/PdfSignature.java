package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfDate;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.KGitextpdf.text.pdf.PdfTemplate;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.executes.entity.LogEntity;
import com.almetix.pdf.executes.signature.KGPdfSignaureExecute;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * 手写签批：签名域（FT Sig），同一签批的各个控件共用名称、/V 和 /KGPROPERTY
 */
public class PdfSignature extends KGExecute {

    protected KGElectronicSeal kgElectronicSeal;
    protected LogEntity logEntity;

    private byte[] image;
    private int width;
    private int height;
    /**
     * 骑缝签批：页码 → 该页的图片
     */
    private Map<Integer, byte[]> qfzSealMap;
    private int page;
    private float x;
    private float y;
    private String text2Img;
    private byte[] kgProperty;
    private List<KGPdfSignaureExecute> extraExecutes = new ArrayList<KGPdfSignaureExecute>();

    private String fieldName;
    private PdfIndirectReference vRef;
    private PdfIndirectReference kgPropertyRef;

    public void setLogEntity(LogEntity logEntity) {
        this.logEntity = logEntity;
    }

    public void setImage(byte[] image, String ext, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public byte[] getImage() {
        return image;
    }

    public void setQfzSealMap(Map<Integer, byte[]> qfzSealMap) {
        this.qfzSealMap = qfzSealMap;
    }

    public Map<Integer, byte[]> getQfzSealMap() {
        return qfzSealMap;
    }

    /**
     * 签批位置（左下角，单位点）
     */
    public void setPosition(int page, float x, float y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public void setText2Img(String text2Img) {
        this.text2Img = text2Img;
    }

    public void addExtraExecute(KGPdfSignaureExecute execute) {
        extraExecutes.add(execute);
    }

    public void setKGProperty(byte[] kgProperty) {
        this.kgProperty = kgProperty;
    }

    /**
     * 每厘米的点数
     */
    protected float cm2px() {
        return 72 / 2.54f;
    }

    /**
     * 设置了文字时，将文字绘制在图片底部，结果保存为PNG
     */
    protected void addText2Img() throws IOException {
        if (text2Img == null || image == null) {
            return;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, img.getHeight() / 8)));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text2Img, Math.max(0, (img.getWidth() - metrics.stringWidth(text2Img)) / 2), img.getHeight() - metrics.getDescent());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        image = out.toByteArray();
    }

    @Override
    protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        if (qfzSealMap != null) {
            byte[] part = qfzSealMap.get(pagen);
            if (part != null) {
                Image img = Image.getInstance(part);
                float h = height > 0 ? height : img.getHeight();
                addField(pdfReader, pdfStamper, pagen, img, img.getWidth() * h / img.getHeight(), h);
            }
        } else if (image != null && pagen == page) {
            addField(pdfReader, pdfStamper, pagen, Image.getInstance(image), width, height);
        }
    }

    private void addField(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, Image img, float w, float h) throws DocumentException, IOException {
        PdfWriter writer = pdfStamper.getWriter();
        if (fieldName == null) {
            fieldName = "Signature" + UUID.randomUUID().toString().replace("-", "");
            PdfDictionary v = new PdfDictionary(PdfName.SIG);
            v.put(PdfName.M, new PdfDate());
            vRef = writer.addToBody(v).getIndirectReference();
            if (kgProperty != null) {
                kgPropertyRef = writer.addToBody(new PdfStream(kgProperty)).getIndirectReference();
            }
        }
        img.scaleToFit(w, h);
        PdfFormField field = PdfFormField.createSignature(writer);
        field.setWidget(new Rectangle(x, y, x + w, y + h), null);
        field.setFieldName(fieldName);
        field.setFlags(PdfAnnotation.FLAGS_PRINT);
        field.put(PdfName.P, pdfReader.getPageOrigRef(pagen));
        field.put(PdfName.V, vRef);
        if (kgPropertyRef != null) {
            field.put(new PdfName("KGPROPERTY"), kgPropertyRef);
        }
        PdfTemplate template = PdfElectronicSeal.appearance(writer, img, w, h);
        rotationApp(template, pdfReader.getPageRotation(pagen));
        field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, template);
        for (KGPdfSignaureExecute execute : extraExecutes) {
            execute.execute(pdfStamper, field, pagen);
        }
        pdfStamper.addAnnotation(field, pagen);
    }
}
