/*
 * Base for one operation on a PDF. before and after do nothing unless overridden, while execute
 * must handle each page. Subclasses also get helpers. getPerPagePercent and getPerPagePercentF
 * split an image width across pages for a seal spread over several pages, and both rely on
 * getRowWidth so the parts add up to the full width. rotationApp sets a template's matrix to
 * follow a page rotation.
 */
package com.almetix.pdf;

import com.KGitextpdf.awt.geom.AffineTransform;
import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfTemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 一个对PDF的操作，由KGPdfHummer依次执行：before，每一页execute，after。
 */
public abstract class KGExecute {

    /**
     * Runs once before any page; subclasses override it for work on the whole document.
     */
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
    }

    public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
    }

    /**
     * pagen is 1-based, because KGPdfHummer passes pages 1 through the page count.
     */
    protected abstract void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException;

    /**
     * 执行器持有的全部操作
     */
    public void setKGHummderExecutes(List<KGExecute> exes) {
    }

    /**
     * 计算每一页对应的宽度, 从1开始,map也是从1开始存
     *
     * @param pagesOfNumber
     */
    protected Map<Integer, Integer> getPerPagePercent(int pagesOfNumber, int image_width, int numb) {
        // Fewer than two pages cannot share one seal, and numb outside 2..32 is rejected before
        // any division by it.
        if (pagesOfNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pagesOfNumber);
        }
        if (numb < 2 || numb > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }
        // Pages split into full groups of numb plus a remainder. For example, 7 pages with numb 3
        // give 2 groups and mod 1.
        int groups = pagesOfNumber / numb;
        int mod = pagesOfNumber % numb;
        //key :  page index.  value: width
        Map<Integer, Integer> map = new HashMap<Integer, Integer>(pagesOfNumber);
        int[] row_width;
        // The widths for one full group come from getRowWidth(image_width, numb), and those numb
        // values add up to image_width.
        int i = 1;

        // (图片或者矩形框) 宽度, 左----右
        int[] row_width_image = getRowWidth(image_width, numb);

        // With no remainder, every page belongs to a full group.
        if (mod == 0) {
            for (i = 1; i <= pagesOfNumber; i++) {
                // Keys run from 1, so i % numb hands out indexes 1..numb-1 and then 0. Every group
                // of numb pages shows exactly one full image width.
                map.put(i, row_width_image[i % numb]);
            }
        } else if (mod == 1) {
            // A single leftover page does not get the whole image to itself; instead the last full
            // group and that page share a numb+1 split. With 7 pages and numb 3, pages 1..3 use
            // the 3-way widths and pages 4..7 use the 4-way widths.
            for (i = 1; i <= ((groups - 1) * numb); i++) {
                map.put(i, row_width_image[i % numb]);
            }

            //剩余页
            row_width = getRowWidth(image_width, numb + 1);
            // k runs from 1 to length, so k % length uses indexes 1 onward and ends at 0, the same
            // pattern as the full groups. The i bound stops the loop at the last page.
            for (int k = 1; (k <= row_width.length) && (i <= pagesOfNumber); k++, i++) {
                map.put(i, row_width[k % row_width.length]);
            }
        } else {
            // Two or more leftover pages get their own split into mod parts. With 8 pages and numb
            // 3, pages 1..6 use the 3-way widths and pages 7 and 8 a 2-way split.
            for (i = 1; i <= (groups * numb); i++) {
                map.put(i, row_width_image[i % numb]);
            }

            //剩余页
            row_width = getRowWidth(image_width, mod);
            for (int k = 1; (k <= row_width.length) && (i <= pagesOfNumber); k++, i++) {
                map.put(i, row_width[k % row_width.length]);
            }
        }
        // Each page from 1 to pagesOfNumber has an entry: in every branch the groups and the
        // remainder loop together cover exactly that range.
        return map;
    }

    /**
     * 计算每一页对应的宽度, 从1开始,map也是从1开始存
     * 首页宽度按qfz首页占据印章长度百分比计算
     *
     * @param pagesOfNumber
     */
    protected Map<Integer, Integer> getPerPagePercentF(int pagesOfNumber, int image_width, int numb, double qfzPercent) {
        if (pagesOfNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pagesOfNumber);
        }
        if (numb < 2 || numb > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }

        //首页宽度
        int first = (int) Math.round(image_width * qfzPercent);
        // The first two pages split the image between them as first and the rest, so their widths
        // add up to image_width. With width 100 and qfzPercent 0.3 they get 30 and 70.
        int second = image_width - first;
        int i = 1;
        // The remaining pages are split the same way as in getPerPagePercent. With exactly two
        // pages the count becomes 0 and only the two leading entries are produced.
        pagesOfNumber = pagesOfNumber - 2;

        //key :  page index.  value: width
        Map<Integer, Integer> map = new HashMap<Integer, Integer>(pagesOfNumber);
        Map<Integer, Integer> newmap = new HashMap<Integer, Integer>(pagesOfNumber);

        int groups = pagesOfNumber / numb;
        int mod = pagesOfNumber % numb;
        int[] row_width = getRowWidth(image_width, numb);
        if (mod == 0) {
            for (i = 1; i <= pagesOfNumber; i++) {
                map.put(i, row_width[i % numb]);
            }
        } else if (mod == 1) {
            for (i = 1; i <= ((groups - 1) * numb); i++) {
                map.put(i, row_width[i % numb]);
            }
            //剩余页
            row_width = getRowWidth(image_width, numb + 1);
            for (int k = 1; (k <= row_width.length) && (i <= pagesOfNumber); k++, i++) {
                map.put(i, row_width[k % row_width.length]);
            }
        } else {
            for (i = 1; i <= (groups * numb); i++) {
                map.put(i, row_width[i % numb]);
            }
            //剩余页
            row_width = getRowWidth(image_width, mod);
            for (int k = 1; (k <= row_width.length) && (i <= pagesOfNumber); k++, i++) {
                map.put(i, row_width[k % row_width.length]);
            }
        }

        // The leading pair fills keys 1 and 2, and every other entry is moved up by two, so the
        // first remaining page becomes page 3.
        newmap.put(1, first);
        newmap.put(2, second);

        Iterator<Map.Entry<Integer, Integer>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, Integer> entry = entries.next();
            int key = entry.getKey();
            int value = entry.getValue();
            newmap.put(key + 2, value);
        }

        return newmap;
    }

    //每页宽度
    private int[] getRowWidth(int width, int rowNumber) {
        // Every caller passes a rowNumber of at least 2 (numb, numb+1, or a remainder of 2 or
        // more), so this division never divides by zero.
        int per_page_width = width / rowNumber;
        int mod_width = width % rowNumber;

        int[] row_width = new int[rowNumber];
        Arrays.fill(row_width, per_page_width);

        if (mod_width != 0) {
            row_width[0] = row_width[0] + 1;
            // Spreads the remainder so the widths still add up to the full width: index 0 gets one
            // extra and the last mod-1 indexes get one each. For width 10 and 4 rows: 2 each,
            // remainder 2, giving [3,2,2,3].
            for (int i = rowNumber - 1, j = mod_width - 1; j > 0; i--, j--) {
                row_width[i] = row_width[i] + 1;
            }
        }
        return row_width;
    }

    /**
     * A rotation of 0 returns at once. Java's % keeps the sign, so negative values such as −90
     * reach the default branch and throw.
     */
    protected void rotationApp(PdfTemplate app, int rotation) {
        if (rotation != 0) {
            AffineTransform transform = null;
            // Only multiples of 90 are accepted. The content is rotated about the template origin,
            // and 0 or 360 leaves it unchanged.
            switch (rotation % 360) {
                case 0:
                    return;
                case 90:
                    // The matrix (0, 1, −1, 0) maps (x, y) to (−y, x), a 90° counter-clockwise
                    // turn about the template origin.
                    transform = new AffineTransform(0, 1, -1, 0, 0, 0);
                    break;
                case 180:
                    transform = new AffineTransform(-1, 0, 0, -1, 0, 0);
                    break;
                case 270:
                    transform = new AffineTransform(0, -1, 1, 0, 0, 0);
                    break;
                default:
                    throw new IllegalArgumentException("not suport the rotation : " + rotation);
            }
            if (transform != null) {
                double[] matrix = new double[6];
                transform.getMatrix(matrix);
                // getMatrix fills m00, m10, m01, m11, m02 and m12, which are the PDF a, b, c, d,
                // e, f entries in order.
                app.setMatrix((float) matrix[0], (float) matrix[1],
                        (float) matrix[2], (float) matrix[3],
                        (float) matrix[4], (float) matrix[5]);
            }
        }
    }
}
