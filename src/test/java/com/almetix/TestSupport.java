package com.almetix;

import com.KGitextpdf.text.Document;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.PageSize;
import com.KGitextpdf.text.pdf.BaseFont;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfContentByte;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Shared by the tests: the stand-in server, PDFs made for a run, and running executes. */
public final class TestSupport {

    private static StandInServer server;

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        return server;
    }

    /** A PDF of n pages, each with a black line of text and a red one; rotated pages get /Rotate 90. */
    public static byte[] pdf(int pages, int... rotated) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        for (int p = 1; p <= pages; p++) {
            document.newPage();
            PdfContentByte cb = writer.getDirectContent();
            cb.beginText();
            cb.setFontAndSize(font, 12);
            cb.setRGBColorFill(0, 0, 0);
            cb.showTextAligned(0, "Page " + p, 72, 700, 0);
            cb.setRGBColorFill(255, 0, 0);
            cb.showTextAligned(0, "Red line " + p, 72, 680, 0);
            cb.endText();
        }
        document.close();
        if (rotated.length == 0) {
            return out.toByteArray();
        }
        return edit(out.toByteArray(), stamper -> {
            for (int p : rotated) {
                stamper.getReader().getPageN(p).put(PdfName.ROTATE, new PdfNumber(90));
            }
        });
    }

    /** Runs the executes through KGPdfHummer on the PDF and returns the result. */
    public static byte[] run(byte[] pdf, KGExecute... executes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KGPdfHummer hummer = new KGPdfHummer(new PdfReader(pdf), out);
        for (KGExecute execute : executes) {
            hummer.addExecute(execute);
        }
        hummer.doExecute();
        return out.toByteArray();
    }

    public static List<JSONObject> seals(byte[] pdf) throws IOException {
        return new PdfElectronicSealDetails(new PdfReader(pdf)).getSeals();
    }

    /** Appends a line of text to page 1: the page content, and so the document hash, changes. */
    public static byte[] tamper(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
        PdfContentByte cb = stamper.getOverContent(1);
        cb.beginText();
        cb.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false), 12);
        cb.showTextAligned(0, "changed", 72, 600, 0);
        cb.endText();
        stamper.close();
        return out.toByteArray();
    }

    public interface Edit {
        void apply(PdfStamper stamper) throws Exception;
    }

    /** The PDF rewritten after the edit has changed its objects through the stamper. */
    public static byte[] edit(byte[] pdf, Edit edit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out);
        edit.apply(stamper);
        stamper.close();
        return out.toByteArray();
    }

    /** Replaces the data of the stream under key in the first annotation of page 1. */
    public static byte[] replaceStream(byte[] pdf, String key, byte[] data) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
        PdfDictionary annot = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        PRStream stream = (PRStream) annot.getAsStream(new PdfName(key));
        stream.setData(data, false);
        stamper.markUsed(stream);
        stamper.close();
        return out.toByteArray();
    }

    /** The normal appearance of the first annotation on the page. */
    public static PdfDictionary appearance(byte[] pdf, int page) throws IOException {
        PdfDictionary annot = new PdfReader(pdf).getPageN(page).getAsArray(PdfName.ANNOTS).getAsDict(0);
        return annot.getAsDict(PdfName.AP).getAsStream(PdfName.N);
    }

    public static Image png() throws Exception {
        return Image.getInstance(server().getMaterial().getPng());
    }

    public static File temp(String suffix) throws IOException {
        File file = Files.createTempFile("security", suffix).toFile();
        file.deleteOnExit();
        return file;
    }

    private TestSupport() {
    }
}
