/*
 * Checks PdfSeal2GrayImageWatermark, PdfWatermark, DeleteElectronicSeal and PdfLinkAndText on
 * generated PDFs by reading what the output actually draws. scan() walks a content stream with a
 * q/Q matrix stack and records which box each Do fills. drawnAt() uses that record to find the
 * XObject painted in a given box. argb() and lum() turn such an image into pixels so colours can
 * be compared. sealed() and gray() build the input and run the gray conversion with the keep and
 * content flags each test varies.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.*;
import com.almetix.pdf.executes.customize.yunqian.KGLink;
import com.almetix.pdf.executes.customize.yunqian.PdfLinkAndText;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;

import static com.KGitextpdf.text.pdf.PdfName.*;
import static com.almetix.TestSupport.*;
import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;

public class GrayWatermarkTest {

    /** A seal on each page, a signature on page 2 (rotated 90 by pdf(2, 2)). */
    static byte[] sealed(byte[] pdf) throws Exception {
        // With a seal on both pages and the signature on page 2, page 1 gets one annotation and
        // page 2 two, as the first test checks.
        byte[] png = server().getMaterial().getPng();
        var seal = new PdfElectronicSeal();
        seal.setSealMsg("K1", "Unit", "User", "S01", "Seal");
        seal.setImage(png, "png", 100, 100);
        seal.setRect(new Rectangle(300, 300, 420, 420));
        var sig = new PdfSignature4SM2();
        sig.setImage(png, "png", 80, 80);
        sig.setPosition(2, 100, 200);
        sig.setKGPropertyInfo("K1", "User", "Unit", "S02", "Sig");
        return run(pdf, seal, sig);
    }

    static PdfReader gray(byte[] pdf, boolean keep, boolean content) throws Exception {
        var reader = new PdfReader(pdf);
        var out = new ByteArrayOutputStream();
        // The stamper runs in append mode ('\0', true), so the conversion is written as an
        // incremental update after the original revision.
        var gray = new PdfSeal2GrayImageWatermark(reader, new PdfStamper(reader, out, '\0', true));
        gray.setKeepImage(keep);
        gray.setContentToGray(content);
        // Blue is the colour that non-kept seal pixels must become, the 0x0000FF checked in the
        // first test.
        gray.setColor(Color.BLUE);
        gray.execute();
        return new PdfReader(out.toByteArray());
    }

    /** Content walk, q/Q balanced: XObject name → box its Do fills; "Tm"/"Tj" → last matrix / UCS-2 text. */
    static Map<String, String> scan(byte[] content) throws Exception {
        var found = new HashMap<String, String>();
        var stack = new ArrayDeque<AffineTransform>();
        var m = new AffineTransform();
        var parser = new PdfContentParser(new PRTokeniser(content));
        // parse returns the operands followed by the operator, and an empty list at the end of the
        // stream, which stops the loop.
        for (List<PdfObject> operands; !(operands = parser.parse(null)).isEmpty(); ) {
            String operator = operands.remove(operands.size() - 1).toString();
            if (operator.equals("q")) {
                stack.push(new AffineTransform(m));
            } else if (operator.equals("Q")) {
                // pop throws on an unbalanced Q, and the isEmpty check after the loop catches an
                // unclosed q.
                m = stack.pop();
            } else if (operator.equals("cm")) {
                float[] n = new float[6];
                for (int i = 0; i < 6; i++) {
                    n[i] = ((PdfNumber) operands.get(i)).floatValue();
                }
                // Points pass through the new cm matrix first and then the current one, as PDF's
                // cm requires.
                m.concatenate(new AffineTransform(n));
            } else if (operator.equals("Do")) {
                // An image or form fills the unit square, so its box is that square mapped through
                // the current matrix. A 150 by 150 image at 200, 400 with no rotation gives 200
                // 400 350 550.
                Rectangle2D b = m.createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
                found.put(operands.get(0).toString(), box(new Rectangle((float) b.getMinX(), (float) b.getMinY(), (float) b.getMaxX(), (float) b.getMaxY())));
            } else if (operator.equals("Tm")) {
                // Only the last Tm and Tj are kept, because later ones overwrite the key.
                found.put(operator, operands.toString());
            } else if (operator.equals("Tj")) {
                // The string bytes are read as UTF-16BE, the two-byte encoding of the font used
                // for the envelope id.
                found.put(operator, new String(((PdfString) operands.get(0)).getBytes(), UTF_16BE));
            }
        }
        assertTrue(stack.isEmpty());
        return found;
    }

    static String box(Rectangle r) {
        // Each edge is rounded so float error from the matrices does not break equality with
        // expected strings such as 72 500 136 516.
        return Math.round(r.getLeft()) + " " + Math.round(r.getBottom()) + " " + Math.round(r.getRight()) + " " + Math.round(r.getTop());
    }

    static PRStream drawnAt(PdfReader reader, int page, String box) throws Exception {
        for (var e : scan(reader.getPageContent(page)).entrySet()) {
            if (e.getValue().equals(box)) {
                // Keys keep the leading slash of the PDF name, so it is cut before looking up the
                // XObject.
                return (PRStream) reader.getPageN(page).getAsDict(RESOURCES).getAsDict(XOBJECT).getAsStream(new PdfName(e.getKey().substring(1)));
            }
        }
        throw new AssertionError("nothing drawn at " + box);
    }

    /** ARGB of an 8-bit DeviceRGB image, alpha from its /SMask. */
    static int[] argb(PRStream img) throws Exception {
        // The pixel data is read as three bytes per pixel in R, G, B order; an image in any other
        // colour space fails here.
        assertEquals(DEVICERGB, img.get(COLORSPACE));
        byte[] rgb = PdfReader.getStreamBytes(img);
        PRStream mask = (PRStream) img.getAsStream(SMASK);
        byte[] a = mask == null ? null : PdfReader.getStreamBytes(mask);
        int[] px = new int[rgb.length / 3];
        for (int i = 0; i < px.length; i++) {
            // Without a mask alpha is 255; with one, each mask byte is one pixel's alpha, so the
            // mask is read as one byte per pixel.
            px[i] = (a == null ? 255 : a[i] & 255) << 24 | (rgb[3 * i] & 255) << 16 | (rgb[3 * i + 1] & 255) << 8 | rgb[3 * i + 2] & 255;
        }
        return px;
    }

    static int lum(int p) {
        // Weighted luminance rounded to nearest by adding 500 before dividing by 1000; pure red
        // gives (299*255+500)/1000 = 76.
        return (299 * (p >> 16 & 255) + 587 * (p >> 8 & 255) + 114 * (p & 255) + 500) / 1000;
    }

    static int annots(PdfReader reader, int page) {
        PdfArray annots = reader.getPageN(page).getAsArray(ANNOTS);
        return annots == null ? 0 : annots.size();
    }

    @Test
    public void sealsAndSignaturesBecomeGrayWatermarksInPlace() throws Exception {
        byte[] in = sealed(pdf(2, 2));
        PdfReader before = new PdfReader(in);
        for (boolean keep : new boolean[]{false, true}) {
            PdfReader after = gray(in, keep, false);
            // Gray conversion must leave no form fields and no annotations, the signature field
            // included.
            assertEquals(0, after.getAcroForm().getAsArray(FIELDS).size());
            for (int p = 1; p <= 2; p++) {
                // Before conversion, page p has p annotations: the seal on page 1, and the seal
                // plus the signature on page 2.
                assertEquals(p, annots(before, p));
                assertEquals(0, annots(after, p));
                for (PdfObject ref : before.getPageN(p).getAsArray(ANNOTS).getElements()) {
                    PdfDictionary annot = (PdfDictionary) PdfReader.getPdfObject(ref);
                    PdfDictionary xobjects = annot.getAsDict(AP).getAsStream(N).getAsDict(RESOURCES).getAsDict(XOBJECT);
                    // The original image is the first XObject of the annotation's appearance; the
                    // watermark is the image drawn where that annotation's rectangle was.
                    int[] seal = argb((PRStream) xobjects.getAsStream(xobjects.getKeys().iterator().next()));
                    int[] mark = argb(drawnAt(after, p, box(PdfReader.getNormalizedRectangle(annot.getAsArray(RECT)))));
                    for (int i = 0; i < seal.length; i++) {
                        // Alpha must match pixel for pixel; colour is checked only where the pixel
                        // is not fully transparent.
                        assertEquals(seal[i] >>> 24, mark[i] >>> 24);
                        if (seal[i] >>> 24 != 0) {
                            // With keep, the pixel becomes its own gray level in all three
                            // channels, so luminance 76 gives 0x4C4C4C; without keep it becomes
                            // the chosen blue.
                            assertEquals(keep ? lum(seal[i]) * 0x010101 : 0x0000FF, mark[i] & 0xFFFFFF);
                        }
                    }
                }
            }
        }
        // an invisible signature (no appearance) goes like the others
        PdfReader after = gray(edit(in, s -> s.getReader().getPageN(2).getAsArray(ANNOTS).getAsDict(1).remove(AP)), false, false);
        // The input for this gray() call has the appearance removed from page 2's second
        // annotation, making the signature invisible; its field and annotation must still be
        // removed.
        assertEquals(0, after.getAcroForm().getAsArray(FIELDS).size());
        assertEquals(0, annots(after, 2));
    }

    @Test
    public void contentToGrayRecoloursRedTextAndPageImages() throws Exception {
        // The left half is pure red and the right half 0x3080C0, whose luminance is 111 by lum;
        // the two halves must become blue and gray respectively.
        var picture = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 16; i++) {
            picture.setRGB(i % 64, i / 64, i % 64 < 32 ? 0xFF0000 : 0x3080C0);
        }
        var withImages = new ByteArrayOutputStream();
        var stamper = new PdfStamper(new PdfReader(pdf(2, 2)), withImages);
        for (int p = 1; p <= 2; p++) {
            var data = new ByteArrayOutputStream();
            // Page 1 gets a PNG and page 2 a JPEG, so both image encodings pass through the
            // conversion.
            ImageIO.write(picture, p == 1 ? "png" : "jpg", data);
            Image image = Image.getInstance(data.toByteArray());
            image.setAbsolutePosition(72, 500);
            stamper.getOverContent(p).addImage(image);
        }
        stamper.close();
        // Seals are stamped after the images, then grayed with content conversion on and seal
        // images not kept.
        PdfReader after = gray(sealed(withImages.toByteArray()), false, true);
        for (int p = 1; p <= 2; p++) {
            String content = new String(after.getPageContent(p), ISO_8859_1);
            // The page's red fill must be gone: 0.0 0.0 1.0 rg and 0 0 0 rg are present, and no 1
            // 0 0 rg is left.
            assertTrue(content, content.contains("0.0 0.0 1.0 rg") && content.contains("0 0 0 rg") && !content.contains("1 0 0 rg"));
            assertEquals(0, annots(after, p));
            // The 64 by 16 image placed at 72, 500 fills 72 500 136 516 on page 1; on the rotated
            // page 2 it lands in the 16 by 64 box 79 72 95 136.
            int[] px = argb(drawnAt(after, p, p == 1 ? "72 500 136 516" : "79 72 95 136"));
            for (int i = 0; i < px.length; i++) {
                int v = px[i] & 0xFFFFFF;
                // Red pixels must become exactly blue; the others must be a gray within 3 of 111.
                assertTrue(p + ": " + Integer.toHexString(v), i % 64 < 32 ? v == 0x0000FF : v == lum(v) * 0x010101 && Math.abs(lum(v) - 111) <= 3);
            }
        }
    }

    @Test
    public void watermarkOnEveryPageAndSealDeletion() throws Exception {
        var watermark = new PdfWatermark();
        Image image = png();
        // Scaled to 150 by 150 and placed at 200, 400, it fills 200 400 350 550 on page 1 and 45
        // 200 195 350 on the rotated page 2.
        image.scaleAbsolute(150, 150);
        watermark.setImage(image);
        watermark.setPosition(200, 400);
        watermark.setImageTransparent();
        watermark.setFillOpacity(0.4f);
        PdfReader marked = new PdfReader(run(pdf(2, 2), watermark));
        for (int p = 1; p <= 2; p++) {
            // The image XObject's own width stays 200 pixels, whatever its 150-point scaling on
            // the page.
            assertEquals(200, drawnAt(marked, p, p == 1 ? "200 400 350 550" : "45 200 195 350").getAsNumber(WIDTH).intValue());
            PdfDictionary gs = marked.getPageN(p).getAsDict(RESOURCES).getAsDict(EXTGSTATE);
            gs = gs.getAsDict(gs.getKeys().iterator().next());
            // The first ExtGState of each page must have both Multiply blending and fill opacity
            // 0.4.
            assertTrue(PdfGState.BM_MULTIPLY.equals(gs.get(BM)) && gs.getAsNumber(ca).floatValue() == 0.4f);
        }

        byte[] in = sealed(pdf(2, 2));
        assertEquals(2, seals(in).size());
        // Deleting seals removes only the seal annotations; page 2 keeps the signature, whose FT
        // is Sig.
        byte[] out = run(in, new DeleteElectronicSeal());
        assertEquals(0, seals(out).size());
        var reader = new PdfReader(out);
        assertEquals(0, annots(reader, 1));
        assertEquals(1, annots(reader, 2));
        assertEquals(SIG, reader.getPageN(2).getAsArray(ANNOTS).getAsDict(0).getAsName(FT));
    }

    @Test
    public void envelopeTextAndLinksOnStreamAndArrayPages() throws Exception {
        // Page 3's existing Contents value is wrapped in a new array, which is added as an
        // indirect object.
        byte[] stamped = edit(pdf(4), s -> {
            s.getOverContent(2).rectangle(10, 10, 5, 5);
            PdfDictionary page3 = s.getReader().getPageN(3);
            page3.put(CONTENTS, s.getWriter().addToBody(new PdfArray(page3.get(CONTENTS))).getIndirectReference());
            s.getReader().getPageN(4).remove(CONTENTS);
        });
        // page 1: one content stream, 2: an array, 3: a reference to an array, 4: no content
        PdfReader in = new PdfReader(stamped);
        assertTrue(in.getPageN(1).get(CONTENTS).isIndirect() && in.getPageN(2).get(CONTENTS).isArray());
        assertTrue(in.getPageN(3).getAsArray(CONTENTS) != null && in.getPageN(4).get(CONTENTS) == null);
        var links = new HashMap<Integer, List<KGLink>>();
        for (int p = 1; p <= 4; p++) {
            // One link per page, shifted 100 points right for each page, so page 2's link spans
            // 200 100 280 180.
            links.put(p, List.of(new KGLink("https://example.com/" + p, new Rectangle(100 * p, 100, 100 * p + 80, 180), png())));
        }

        PdfReader out = new PdfReader(run(stamped, new PdfLinkAndText("ENV-0001", links)));
        for (int p = 1; p <= 4; p++) {
            // Page 4 had no content, so only the other pages are checked for the red line text.
            assertTrue(p == 4 || new String(out.getPageContent(p), ISO_8859_1).contains("(Red line " + p + ")"));
            KGLink link = links.get(p).get(0);
            PdfDictionary annot = out.getPageN(p).getAsArray(ANNOTS).getAsDict(0);
            assertEquals(LINK, annot.getAsName(SUBTYPE));
            assertEquals(box(link.getRect()), box(PdfReader.getNormalizedRectangle(annot.getAsArray(RECT))));
            assertEquals(link.getUrl(), annot.getAsDict(A).getAsString(URI).toString());
            // The id is in a form XObject (drawn untransformed) in a CJK font without /ToUnicode, which
            // OpenPDF's extractor cannot map: read the UCS-2 string and its place from the form.
            Map<String, String> drawn = scan(PdfReader.getStreamBytes(drawnAt(out, p, "0 0 1 1")));
            // Looking up the box 0 0 1 1 finds the form drawn with the identity matrix, and
            // scanning that form gives its last Tj text and Tm matrix.
            assertEquals("ENV-0001", drawn.get("Tj"));
            // The id sits 20 points from the left and 25 below the page top, so a 792-point-high
            // page would give 767.
            assertEquals("[1, 0, 0, 1, 20, " + (int) (out.getPageSize(p).getHeight() - 25) + "]", drawn.get("Tm"));
            // The form must also draw something in the link's rectangle, found among the boxes
            // scan recorded.
            assertTrue(drawn.containsValue(box(link.getRect())));
        }
    }
}
