/*
 * Adds seal images to a PDF as printable stamp annotations, either as one stamp on a single page
 * or as a cross-page seal cut into vertical slices spread over a page range. before reads the JSON
 * setting that picks the mode, execute is then called per page and sends each page to annotation
 * or qfzAnnotation, and after finishes the cross-page case. For the cross-page seal, the instance
 * fields carry state between page calls: slice maps, the next page to stamp, the image X offset,
 * and the parent annotation with its children. Pages must arrive in ascending order, because
 * nextPage only advances when the current page matches it.
 */
package com.almetix.pdf.executes.postil;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfGState;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.PdfTemplate;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationType;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.img.CutImage;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * 给pdf添加批注
 *
 */
@AuthorizationType(hasAuth = true)
public class AddPostil extends KGExecute {

    /**
     * JSON description of the stamp: page, position, size, base64 image, seal name, key serial,
     * type and, for cross-page seals, a pageAttr object.
     */
    private JSONObject annotsObj;
    /**
     * 下一个需要盖骑缝章的页
     */
    private int nextPage = 1;

    /**
     * Page stride between stamped pages: 1 for allPage, 2 for the odd or even models.
     */
    private int step = 1;
    /**
     * 1-based key of the next slice in originalMap and rectMap.
     */
    private int increment = 1;
    /**
     * 截取qfz起始X坐标
     */
    private int startX = 0;
    //原图中qfz切割大小
    private Map<Integer, Integer> originalMap = null;
    //每页qfz show小大
    private Map<Integer, Integer> rectMap = null;
    /**
     * Placement rectangle of the most recent cross-page slice, rebuilt on each stamped page.
     */
    private Rectangle rect;
    /**
     * 切割图片所用的编码格式
     */
    private String imgFormat = "GIF";
    //是骑缝章标识
    private boolean isQfz = false;
    //主要针对qfz而言，记录父节点的子节点
    private PdfArray childList;
    //主要针对qfz而言，做父节点
    private PdfAnnotation parentAnnot;
    //记录qfz第一页，主要用于设置子节点的 P页表键值对
    private PdfDictionary qfzFirstPage;

    /**
     * Page number that receives parentAnnot in after.
     */
    private int qfzFirstPageNumb;

    public void setAnnotsObj(JSONObject annotsObj) {
        this.annotsObj = annotsObj;
    }

    public JSONObject getAnnotsObj() {
        return this.annotsObj;
    }

    public boolean isQfz() {
        return isQfz;
    }

    public void setQfz(boolean isQfz) {
        this.isQfz = isQfz;
    }

    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
            throws DocumentException, IOException {
        super.before(pdfReader, pdfStamper);
        JSONObject obj = getAnnotsObj();
        // Only the exact string "true" selects cross-page mode; any other value keeps the
        // single-page path.
        String isqfz = obj.getString("isStampOfQfz");
        if (isqfz.equals("true")) {
            setQfz(true);
            return;
        }

    }

    /**
     * The parent annotation is added here, after all pages are done, so that its child list is
     * complete. This requires qfzAnnotation to have stamped at least one page.
     */
    @Override
    public void after(PdfReader pdfReader, PdfStamper pdfStamper)
            throws DocumentException, IOException {
        super.after(pdfReader, pdfStamper);
        if (isQfz()) {
            parentAnnot.put(KGElectronicSealName.CHILDLIST, childList);
            pdfStamper.addAnnotation(parentAnnot, qfzFirstPageNumb);
            pdfStamper.markUsed(qfzFirstPage);
        }
        // markUsed flags an object for rewriting when the stamper appends an incremental update,
        // so the edited catalog and first page are written out.
        pdfStamper.markUsed(pdfReader.getCatalog());
    }

    /**
     * Called once per page; the annotation JSON is the same on every call, so each branch itself
     * decides whether this page is stamped.
     */
    @Override
    protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
            throws DocumentException, IOException {
        JSONObject jObject = getAnnotsObj();
        if (isQfz()) {
            this.qfzAnnotation(pdfReader, pdfStamper, pagen, jObject);
        } else {
            annotation(pdfReader, pdfStamper, pagen, jObject);
        }
    }


    /**
     * 添加非骑缝章之类单页盖章业务
     *
     * @param pdfStamper
     * @throws DocumentException
     * @throws IOException
     */
    protected void annotation(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, JSONObject jObject) throws IOException, DocumentException {
        // A single-page stamp is placed only on the configured page; every other page returns at
        // once.
        int page = jObject.getIntValue("page");
        if (page != pagen) {
            return;
        }

        float x = jObject.getFloatValue("x");
        float y = jObject.getFloatValue("y");
        float width = jObject.getFloatValue("width");
        float height = jObject.getFloatValue("height");
        String sealName = jObject.getString("sealName");
        String imageBase64 = jObject.getString("imgdata");
        String keysn = jObject.getString("keysn");
        String type = jObject.getString("type");

        // Only the "prepareStamp" type creates an annotation; any other type adds nothing.
        if (type.equals("prepareStamp")) {
            //若存在旋转，则删除
            int rotation = pdfReader.getPageRotation(pagen);
            PdfDictionary pageN = pdfReader.getPageN(pagen);
            // Page rotation is reset to 0 and the old value is kept, so rotationApp can later
            // compensate inside the template.
            if (rotation != 0) {
                pageN.put(PdfName.ROTATE, new PdfNumber(0));
            }

            PdfAnnotation pdfAnnotation = null;

            // Strips dashes, colons and spaces from the formatted time, adds the "D:" prefix and a
            // fixed +08'00' offset, giving the PDF date-string form.
            String date = KGDateUtils.dateTime(new Date()).replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
            date = "D:" + date + "+08'00'";

            KGBase64 base64 = new KGBase64();
            byte[] bytes = base64.decode(imageBase64);
            Image image = Image.getInstance(bytes);

            // The rectangle is in page coordinates with (x, y) as its lower-left corner; the
            // template uses the same width and height in its own space.
            Rectangle rect = new Rectangle(x, y, x + width, y + height);
            pdfAnnotation = PdfAnnotation.createStamp(pdfStamper.getWriter(), rect, "", "");
            PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());

            // Multiply blending lets the page content show through the light parts of the seal
            // image.
            PdfGState gstate = new PdfGState();
            gstate.setBlendMode(PdfGState.BM_MULTIPLY);  //透明
            template.setGState(gstate);

            pdfAnnotation.setAppearance(PdfName.N, template);
            pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);
            pdfAnnotation.put(PdfName.SUBTYPE, new PdfName(type));
            pdfAnnotation.put(PdfName.T, new PdfString("SealMaker"));
            pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));
            // Extra metadata is stored base64-encoded as UTF-8 under a custom AnnotExtParam key,
            // marked as not cross-page.
            String annotExtParam = "isQfz:false;sealName:" + sealName + ";keysn:" + keysn;

            pdfAnnotation.put(new PdfName("AnnotExtParam"), new PdfString(base64.encode(annotExtParam.getBytes("utf-8"))));


            // Fits the image inside the rectangle while keeping its aspect ratio. For example, a
            // 100x50 rectangle and a 200x200 image give scale = min(0.5, 0.25) = 0.25, so the
            // image is drawn at 50x50.
            float scale = getMin((rect.getWidth() / image.getWidth()), (rect.getHeight() / image.getHeight()));
            // Centers the scaled image. In the same example, x = (100-50)/2 = 25 and y =
            // max((50-50)/2, 0) = 0.
            x = getMax(((rect.getWidth() - (image.getWidth() * scale)) / 2), 0);
            y = getMax((rect.getHeight() - (image.getHeight() * scale)) / 2, 0);
            template.addImage(image, (image.getWidth() * scale), 0, 0,
                    (image.getHeight() * scale), x, y);

            rotationApp(template, rotation);

            // The print flag makes the stamp appear when the document is printed.
            pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));
            pdfStamper.addAnnotation(pdfAnnotation, page);
        }


    }

    /**
     * 添加骑缝章，按次序将印章图片切割成每一页对应的部分
     *
     * @param pdfStamper
     * @throws DocumentException
     * @throws IOException
     * @throws MalformedURLException
     */
    protected void qfzAnnotation(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, JSONObject jObject) throws MalformedURLException, IOException, DocumentException {
        // All pageAttr values are re-read and checked on every page call, but the slice plan is
        // built only once, on the first call.
        JSONObject obj = jObject.getJSONObject("pageAttr");
        String imageBase64 = jObject.getString("imgdata");
        float width = jObject.getFloatValue("width");
        float height = jObject.getFloatValue("height");
        String type = jObject.getString("type");
        String keysn = jObject.getString("keysn");
        String sealName = jObject.getString("sealName");
        //骑缝章起始页
        int startPage = Integer.valueOf(obj.getString("startPage"));
        //骑缝章需要截止盖章的页
        int endPage = Integer.valueOf(obj.getString("endPage"));
        //盖章模式
        String model = obj.getString("model");
        //每几页一盖
        int number = Integer.valueOf(obj.getString("number"));
        // The bottom offset is rounded to whole points and used as the lower edge of every slice.
        double bottom = obj.getDoubleValue("bottom");
        //骑缝章偏移量
        int yDistanceOrigin = (int) Math.round(bottom);

        // The key is spelled "precent" in the JSON; the first-page share it holds must lie between
        // 0.04 and 0.97.
        double qfzPercent = Double.valueOf(obj.getString("precent"));

        KGBase64 base64 = new KGBase64();
        byte[] bytes = base64.decode(imageBase64);
        imgFormat = getImageType(bytes);
        Image image = Image.getInstance(bytes);
        int pageNumber = 0;

        if (qfzPercent < 0.04 || qfzPercent > 0.97) {
            throw new IllegalArgumentException("请调整设置的印章首页占比范围在0.04到0.97之间！");
        }

        if (endPage > pdfReader.getNumberOfPages()) {
            throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为：" + pdfReader.getNumberOfPages());
        }

        // An endPage of 0 means the seal runs through the last page; otherwise the range is
        // inclusive. For example, pages 3 to 7 give 5 pages.
        if (endPage != 0) {
            pageNumber = endPage - startPage + 1;
        } else {
            pageNumber = pdfReader.getNumberOfPages() - startPage + 1;
        }
        // A seal cut into slices needs at least two stamped pages.
        if (pageNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageNumber);
        }

        int originalWidth = (int) image.getWidth();

        int originalHeight = (int) image.getHeight();

        int qfzWidth = (int) width;
        int qfzHeight = (int) height;

        // The first call derives the number of slices, the starting page and the stride. Later
        // calls reuse the maps, so a single instance serves one document run.
        if (originalMap == null) {
            nextPage = startPage;
            if (!model.equals("allPage")) {
                step = 2;
                if (model.equals("oddPage")) {
                    // oddPage stamps start, start+2 and so on. For example, 5 pages give 5/2+1 = 3
                    // slices, while evenPage gives 5/2 = 2 slices starting at start+1.
                    int numb = pageNumber % 2;
                    if (numb == 1) {
                        pageNumber = pageNumber / 2 + 1;
                    } else {
                        pageNumber = pageNumber / 2;
                    }
                } else {
                    pageNumber = pageNumber / 2;
                    nextPage = nextPage + 1;
                }
            }
            // A share of exactly 0.5 uses the even split. Any other share uses the F variant. Both
            // maps are keyed by increment: one holds widths in image pixels, the other widths on
            // the page.
            if (qfzPercent != 0.5) {
                originalMap = getPerPagePercentF(pageNumber, originalWidth, number, qfzPercent);
                rectMap = getPerPagePercentF(pageNumber, qfzWidth, number, qfzPercent);
            } else {
                originalMap = getPerPagePercent(pageNumber, originalWidth, number);
                rectMap = getPerPagePercent(pageNumber, qfzWidth, number);
            }
        }

        int rotation = pdfReader.getPageRotation(pagen);
        // Pages between the stamped ones fall through without any change.
        if (pagen == nextPage) {
            // Stops once the range passes endPage; with endPage 0 the range ends only at the last
            // page.
            if (endPage != 0 && pagen > endPage) {
                return;
            }

            int cutImgWidth = originalMap.get(increment);
            int rectWidth = rectMap.get(increment);
            //Image 切割
            CutImage cutImage = new CutImage(bytes, imgFormat);
            // If the next slice would run past the right edge of the image, cutting starts again
            // at X = 0.
            if ((startX + cutImgWidth) > (image.getWidth())) {
                startX = 0;
            }
            // Each slice takes the full image height and cutImgWidth pixels, starting at the
            // current startX.
            byte[] partImageData = cutImage.cut(startX, 0, cutImgWidth, originalHeight);

            Image partImage = Image.getInstance(partImageData);
            //show size
            partImage.scaleToFit(rectWidth, qfzHeight);
            Rectangle pageRect = pdfReader.getPageSize(pagen);

            // The slice sits against the right page edge, rectWidth wide. On pages rotated 90 or
            // 270 the page height is used as that edge. For example, with width 595 and rectWidth
            // 40 the slice spans 555 to 595.
            if ((rotation == 90) || (rotation == 270)) {
                rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistanceOrigin, pageRect.getHeight(),
                        yDistanceOrigin + qfzHeight, rotation);
            } else {
                rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistanceOrigin, pageRect.getWidth(),
                        yDistanceOrigin + qfzHeight, rotation);
            }
            PdfDictionary pageN = pdfReader.getPageN(pagen);

            PdfAnnotation pdfAnnotation = null;
            String date = KGDateUtils.dateTime(new Date()).replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
            date = "D:" + date + "+08'00'";
            pdfAnnotation = PdfAnnotation.createStamp(pdfStamper.getWriter(), rect, "", "");
            PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), rect.getWidth(), rect.getHeight());
            PdfGState gstate = new PdfGState();
            gstate.setBlendMode(PdfGState.BM_MULTIPLY);  //透明
            template.setGState(gstate);
            pdfAnnotation.setAppearance(PdfName.N, template);
            pdfAnnotation.put(PdfName.TYPE, PdfName.ANNOT);
            pdfAnnotation.put(PdfName.SUBTYPE, new PdfName(type));
            pdfAnnotation.put(PdfName.T, new PdfString("SealMaker"));
            pdfAnnotation.put(PdfName.CREATIONDATE, new PdfString(date));

            // Only the first slice, which becomes the parent, carries the full cross-page settings
            // in AnnotExtParam.
            if (qfzFirstPage == null) {
                String annotExtParamQfz = "isQfz:true;sealName:" + sealName +
                        ";keysn:" + keysn + ";startPage:" + obj.getString("startPage") +
                        ";endPage:" + obj.getString("endPage") + ";model:" + model + ";number:" +
                        obj.getString("number") + ";bottom:" + yDistanceOrigin + ";qfzprecent:" +
                        obj.getString("precent") + ";width:" + width + ";height:" + height;
                pdfAnnotation.put(new PdfName("AnnotExtParam"), new PdfString(base64.encode(annotExtParamQfz.getBytes("utf-8"))));
            }

            // The slice is stretched to fill the whole template, unlike the single-page path,
            // which keeps the aspect ratio and centers the image.
            template.addImage(partImage, rect.getWidth(), 0, 0,
                    rect.getHeight(), 0, 0);

            rotationApp(template, rotation);
            pdfAnnotation.put(PdfName.F, new PdfNumber(PdfAnnotation.FLAGS_PRINT));

            // The first slice is kept back as the parent and added in after; each later slice is
            // linked to it and added to its own page right away.
            if (qfzFirstPage == null) {
                qfzFirstPage = pageN;
                qfzFirstPageNumb = pagen;
                parentAnnot = pdfAnnotation;
                childList = new PdfArray();
            } else {
                // P points to the parent's page rather than this slice's page; the actual page is
                // recorded in childList.
                pdfAnnotation.put(PdfName.P, qfzFirstPage.getIndRef());
                pdfAnnotation.put(PdfName.PARENT, parentAnnot.getIndirectReference());

                // childList holds pairs: page reference, then annotation reference, one pair per
                // child slice.
                childList.add(pageN.getIndRef());
                childList.add(pdfAnnotation.getIndirectReference());

                pdfStamper.addAnnotation(pdfAnnotation, pagen);
            }

            // Advances the cut position, the map key and the target page, in that order, ready for
            // the next stamped page.
            startX += (cutImgWidth);
            increment = (increment + 1);
            nextPage = nextPage + step;
        }
    }

    private float getMin(float a, float b) {
        return (a < b) ? a : b;
    }

    private float getMax(float a, float b) {
        return (a > b) ? a : b;
    }

    /**
     * Detects the image format from the registered ImageIO readers; if several match, the last one
     * wins. The result is the format name passed to CutImage.
     */
    private String getImageType(byte[] bs) throws IOException {
        String type = "";
        ByteArrayInputStream bais = null;
        MemoryCacheImageInputStream mcis = null;
        try {
            bais = new ByteArrayInputStream(bs);
            mcis = new MemoryCacheImageInputStream(bais);
            Iterator itr = ImageIO.getImageReaders(mcis);
            while (itr.hasNext()) {
                ImageReader reader = (ImageReader) itr.next();
                if (reader instanceof GIFImageReader) {
                    type = "GIF";
                } else if (reader instanceof JPEGImageReader) {
                    type = "JPG";
                } else if (reader instanceof PNGImageReader) {
                    type = "PNG";
                } else if (reader instanceof BMPImageReader) {
                    type = "BMP";
                }
            }
            return type;
        } finally {
            // If no reader matched, this throws IllegalArgumentException, which replaces the
            // return value. The streams are closed only when detection succeeded.
            if (type.equals("")) {
                throw new IllegalArgumentException("图片解析出错，不支持除GIF,JPG,PNG,BMP以外的图片！");
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
            if (mcis != null) {
                try {
                    mcis.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
