/*
 * Checks prepared stamps, which AddPostil places from a JSON description, and their conversion
 * into seal annotations by PrepareToOfficialStamp. A stamp is either a single stamp on one page or
 * a seam stamp sliced across a page range, selected by model allPage, oddPage or evenPage.
 * AnalysisStamperParam reads the parameter strings back from a saved file, and that string can
 * drive PrepareToOfficialStamp directly on a blank document. Signed conversions, by the server
 * (sigType 1) or by a PKCS#12 file, are checked with TestSupport.seals, including that every slice
 * fails after tampering. Annotation lists are indexed by page, and pdf(4, 2) is the four-page
 * document whose page 2 is rotated.
 */
package com.almetix.pdf.executes.postil;

import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.utils.AnalysisStamperParam;
import org.junit.Test;
import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static com.almetix.TestSupport.*;
import static org.junit.Assert.*;

public class PostilTest {

    /**
     * The stamp sits at x 100, y 150 with size 120, so its expected /Rect is [100, 150, 220, 270].
     * isStampOfQfz is a string, "true" or "false".
     */
    static JSONObject stamp(int page, String isQfz) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("type", "prepareStamp");
        obj.put("isStampOfQfz", isQfz);
        obj.put("page", page);
        obj.put("x", 100);
        obj.put("y", 150);
        obj.put("width", 120);
        obj.put("height", 120);
        obj.put("sealName", StandInServer.SEAL_NAMES[0]);
        obj.put("keysn", StandInServer.KEYSN);
        obj.put("imgdata", Base64.getEncoder().encodeToString(server().getMaterial().getPng()));
        return obj;
    }

    static AddPostil seam(String startPage, String endPage, String model, String precent) throws Exception {
        // Page 0 is passed because seam placement comes from pageAttr and not from the page field.
        JSONObject obj = stamp(0, "true");
        JSONObject pageAttr = new JSONObject();
        // These values are strings. endPage "0" reaches the last page (the four-page tests get
        // slices on all four pages). precent is the first page's share of the stamp width: 0.3
        // gives 0.3 × 120 = 36.
        pageAttr.put("startPage", startPage);
        pageAttr.put("endPage", endPage);
        pageAttr.put("model", model);
        // With number "2", each pair of stamped pages makes up one full 120-wide stamp. bottom 100
        // becomes the lower y of the slices.
        pageAttr.put("number", "2");
        pageAttr.put("bottom", 100);
        pageAttr.put("precent", precent);
        obj.put("pageAttr", pageAttr);
        AddPostil postil = new AddPostil();
        postil.setAnnotsObj(obj);
        return postil;
    }

    static AddPostil single(int page) throws Exception {
        AddPostil postil = new AddPostil();
        postil.setAnnotsObj(stamp(page, "false"));
        return postil;
    }

    /** Annotations of the given Subtype on each page (index 0 = page 1). */
    static List<List<PdfDictionary>> annots(byte[] pdf, PdfName subtype) throws Exception {
        // Pages with no /Annots still get an empty list, so list index p always stands for page p
        // + 1.
        PdfReader reader = new PdfReader(pdf);
        List<List<PdfDictionary>> pages = new ArrayList<List<PdfDictionary>>();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            List<PdfDictionary> list = new ArrayList<PdfDictionary>();
            PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                if (subtype.equals(annots.getAsDict(i).getAsName(PdfName.SUBTYPE))) {
                    list.add(annots.getAsDict(i));
                }
            }
            pages.add(list);
        }
        return pages;
    }

    static float[] rect(PdfDictionary annot) {
        PdfArray r = annot.getAsArray(PdfName.RECT);
        // The values are returned in stored order (llx, lly, urx, ury) without normalising, so
        // callers use Math.abs or Math.max where the order may flip.
        return new float[]{r.getAsNumber(0).floatValue(), r.getAsNumber(1).floatValue(), r.getAsNumber(2).floatValue(), r.getAsNumber(3).floatValue()};
    }

    /** Slice widths as seen on the page (page 2 is rotated 90 degrees, so its width is the stored height). */
    static float[] sliceWidths(List<List<PdfDictionary>> pages) {
        float[] widths = new float[pages.size()];
        for (int p = 0; p < pages.size(); p++) {
            if (!pages.get(p).isEmpty()) {
                float[] r = rect(pages.get(p).get(0));
                // Index 1 is hard-coded as the rotated page, which holds only for pdf(4, 2). Only
                // each page's first annotation is measured, and pages without one keep width 0, so
                // sums over page pairs still add up.
                widths[p] = Math.abs(p == 1 ? r[3] - r[1] : r[2] - r[0]);
            }
        }
        return widths;
    }

    /** Stamps signed by the server (sigType 1) and by a PKCS#12 file (sigType 2), with the seam parameter if one is given. */
    static List<PrepareToOfficialStamp> signedStamps(String param) throws Exception {
        String url = server().getSignatureServerUrl();
        PrepareToOfficialStamp serverSigned = new PrepareToOfficialStamp(url);
        // sigType 1 signs on the server. The second stamp gets its certificate and key from the
        // PKCS#12 file written with the same "pwd" password.
        serverSigned.setSigType(1);
        File p12 = temp(".p12");
        server().writePkcs12(p12.toPath(), "pwd");
        PrepareToOfficialStamp pkcs12Signed = new PrepareToOfficialStamp(url);
        pkcs12Signed.setCertMsg(new java.io.FileInputStream(p12), "pwd");
        // Without a parameter, the stamps convert the prepared annotations already in the document
        // rather than placing a seam themselves.
        if (param != null) {
            serverSigned.setStampParam(param);
            pkcs12Signed.setStampParam(param);
        }
        return Arrays.asList(serverSigned, pkcs12Signed);
    }

    static File file(byte[] pdf) throws Exception {
        // AnalysisStamperParam takes a file path, so the PDF bytes are written to a temporary file
        // first.
        File file = temp(".pdf");
        Files.write(file.toPath(), pdf);
        return file;
    }

    @Test
    public void singlePreparedStamp() throws Exception {
        List<List<PdfDictionary>> pages = annots(run(pdf(3), single(2)), new PdfName("prepareStamp"));
        // A single stamp for page 2 of a three-page PDF must appear only on that page.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(pages.get(0).size(), pages.get(1).size(), pages.get(2).size()));
        assertArrayEquals(new float[]{100, 150, 220, 270}, rect(pages.get(1).get(0)), 0.01f);
        // AnnotExtParam is Base64 of UTF-8 text made of key:value pairs separated by semicolons.
        String param = new String(Base64.getDecoder().decode(pages.get(1).get(0).getAsString(new PdfName("AnnotExtParam")).toString()), "UTF-8");
        assertEquals("isQfz:false;sealName:" + StandInServer.SEAL_NAMES[0] + ";keysn:" + StandInServer.KEYSN, param);
    }

    @Test
    public void seamPreparedStamp() throws Exception {
        byte[] out = run(pdf(4, 2), seam("1", "0", "allPage", "0.5"));
        List<List<PdfDictionary>> all = annots(out, new PdfName("prepareStamp"));
        // getPdfObject returns the entry as stored in /Annots, so its printed form can be compared
        // with each slice's /Parent entry.
        String parentRef = new PdfReader(out).getPageN(1).getAsArray(PdfName.ANNOTS).getPdfObject(0).toString();
        float[] widths = sliceWidths(all);
        // allPage with number 2 pairs pages 1–2 and 3–4, and each pair's slices must add up to the
        // full width of 120.
        assertEquals(120, widths[0] + widths[1], 0.01);
        assertEquals(120, widths[2] + widths[3], 0.01);
        PdfDictionary parent = all.get(0).get(0);
        // The parent slice on page 1 holds the child list and the parameter string, while the
        // other slices only point back to it.
        assertEquals(6, parent.getAsArray(KGElectronicSealName.CHILDLIST).size());
        assertNotNull(parent.getAsString(new PdfName("AnnotExtParam")));
        for (int p = 1; p < 4; p++) {
            assertEquals(parentRef, all.get(p).get(0).get(PdfName.PARENT).toString());
        }
        float[] right = rect(all.get(0).get(0));
        // The first slice ends at the right edge of the page, and its lower edge is at bottom 100.
        assertEquals(new PdfReader(pdf(1)).getPageSize(1).getWidth(), right[2], 0.01);
        assertEquals(100, right[1], 0.01);

        float[] odd = sliceWidths(annots(run(pdf(4, 2), seam("1", "0", "oddPage", "0.3")), new PdfName("prepareStamp")));
        // oddPage leaves pages 2 and 4 empty. Page 1 gets 36 (0.3 × 120) and page 3 the remaining
        // 84.
        assertEquals(0, odd[1] + odd[3], 0.01);
        assertEquals(120, odd[0] + odd[2], 0.01);
        assertEquals(36, odd[0], 0.01);
        float[] even = sliceWidths(annots(run(pdf(4, 2), seam("1", "0", "evenPage", "0.5")), new PdfName("prepareStamp")));
        assertEquals(0, even[0] + even[2], 0.01);
        assertEquals(120, even[1] + even[3], 0.01);

        // The cases are: a first-page share of 0.02, outside the allowed 0.04 to 0.97 range; end
        // page 9 on a four-page document; and start page 4, which leaves a single page while a
        // seam needs at least two. Each must throw IllegalArgumentException carrying that exact
        // message.
        String[][] refused = {{"1", "0", "0.02", "请调整设置的印章首页占比范围在0.04到0.97之间！"},
                {"1", "9", "0.5", "设置的截止页超出文档的总页数，文档的总页数为：4"},
                {"4", "0", "0.5", "骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：1"}};
        for (String[] r : refused) {
            try {
                run(pdf(4, 2), seam(r[0], r[1], "allPage", r[2]));
                fail(r[3]);
            } catch (IllegalArgumentException e) {
                assertEquals(r[3], e.getMessage());
            }
        }
    }

    @Test
    public void analysisOfStampParameters() throws Exception {
        File singles = file(run(pdf(3), single(1), single(3)));
        // A document with only single stamps gives the single marker "NoQFZ" instead of parameter
        // strings.
        assertEquals(Arrays.asList("NoQFZ"), new AnalysisStamperParam(singles.getPath()).Analysis());
        List<String> params = new AnalysisStamperParam(file(run(pdf(4, 2), seam("1", "0", "allPage", "0.5"))).getPath()).Analysis();
        assertEquals(1, params.size());
        // The analysed string is the stamp's own parameters followed by pageAttr. precent is
        // written as qfzprecent, and width and height appear as floats.
        assertEquals("isQfz:true;sealName:" + StandInServer.SEAL_NAMES[0] + ";keysn:" + StandInServer.KEYSN
                + ";startPage:1;endPage:0;model:allPage;number:2;bottom:100;qfzprecent:0.5;width:120.0;height:120.0", params.get(0));
    }

    @Test
    public void preparedStampsToOfficialSeals() throws Exception {
        byte[] prepared = run(pdf(3), single(1), single(3));
        String url = server().getSignatureServerUrl();
        // Without a signing mode, the stamps become seal annotations on the same pages with the
        // same rectangle.
        List<List<PdfDictionary>> seals = annots(run(prepared, new PrepareToOfficialStamp(url)), KGElectronicSealName.SEAL);
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(seals.get(0).size(), seals.get(1).size(), seals.get(2).size()));
        assertArrayEquals(new float[]{100, 150, 220, 270}, rect(seals.get(2).get(0)), 0.01f);

        List<PrepareToOfficialStamp> signed = signedStamps(null);
        byte[] out = run(prepared, signed.get(0));
        // Signing removes every prepared stamp from every page.
        assertEquals(0, annots(out, new PdfName("prepareStamp")).stream().mapToInt(List::size).sum());
        List<JSONObject> details = seals(out);
        assertEquals(2, details.size());
        for (JSONObject seal : details) {
            assertEquals(StandInServer.SEAL_NAMES[0], seal.getString("signName"));
            assertEquals(true, seal.get("verified"));
        }

        for (JSONObject seal : seals(run(prepared, signed.get(1)))) {
            assertEquals(true, seal.get("verified"));
        }
    }

    @Test
    public void seamSealFromParameter() throws Exception {
        // The parameter string comes from analysing a prepared seam, and is then applied to a
        // fresh pdf(4, 2) that has no prepared stamps.
        String param = new AnalysisStamperParam(file(run(pdf(4, 2), seam("1", "0", "allPage", "0.5"))).getPath()).Analysis().get(0);
        PrepareToOfficialStamp stamp = new PrepareToOfficialStamp(server().getSignatureServerUrl());
        stamp.setStampParam(param);
        List<List<PdfDictionary>> slices = annots(run(pdf(4, 2), stamp), KGElectronicSealName.SEAL);
        float[] widths = sliceWidths(slices);
        assertEquals(120, widths[0] + widths[1], 0.01);
        assertEquals(120, widths[2] + widths[3], 0.01);
        PdfReader reader = new PdfReader(pdf(4, 2));
        float[] first = rect(slices.get(0).get(0));
        assertEquals(reader.getPageSize(1).getWidth(), first[2], 0.01);
        assertEquals(100, first[1], 0.01);
        float[] rotated = rect(slices.get(1).get(0));
        // On the rotated page, the stored rectangle reaches the page height, and its left x is
        // page width minus 220, where 220 is bottom 100 plus stamp height 120.
        assertEquals(reader.getPageSize(2).getHeight(), Math.max(rotated[1], rotated[3]), 0.01);
        assertEquals(reader.getPageSize(2).getWidth() - 220, rotated[0], 0.01);
        assertEquals("[0, 1, -1, 0, 0, 0]", slices.get(1).get(0).getAsDict(PdfName.AP).getAsStream(PdfName.N).getAsArray(PdfName.MATRIX).toString());

        // signed by the server (sigType 1) or by a PKCS#12 (sigType 2): every slice verifies, the first too
        for (PrepareToOfficialStamp signed : signedStamps(param)) {
            byte[] out = run(pdf(4, 2), signed);
            assertEquals(4, seals(out).size());
            for (JSONObject slice : seals(out)) {
                assertEquals(slice.toJSONString(), true, slice.get("verified"));
            }
            // tamper changes the output so that no slice may still verify.
            for (JSONObject slice : seals(tamper(out))) {
                assertEquals(false, slice.get("verified"));
            }
        }
    }
}
