/*
 * Runs the added KGExecute operations over one PDF, opened through a stamper in append mode. First
 * each operation receives the operation list. Then before runs for each operation, then each page
 * runs every operation in turn, then after runs for each operation, and finally the stamper is
 * closed to write the output.
 */
package com.almetix.pdf;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 执行器：以追加方式打开PDF，依次运行所添加的操作。
 */
public class KGPdfHummer {

    private final PdfReader pdfReader;
    private final OutputStream out;
    private final List<KGExecute> executes = new ArrayList<KGExecute>();

    public KGPdfHummer(PdfReader pdfReader, OutputStream out) {
        this.pdfReader = pdfReader;
        this.out = out;
    }

    public void addExecute(KGExecute execute) {
        executes.add(execute);
    }

    public void doExecute() throws DocumentException, IOException {
        // '\0' keeps the PDF's own version, and true selects append mode, so the original bytes
        // are kept and the changes are added after them.
        PdfStamper pdfStamper = new PdfStamper(pdfReader, out, '\0', true);
        // Each phase walks a copy of the list, so an operation that adds to executes during a
        // phase causes no ConcurrentModificationException; the new one takes part from the next
        // phase on.
        for (KGExecute execute : new ArrayList<KGExecute>(executes)) {
            execute.setKGHummderExecutes(executes);
        }
        for (KGExecute execute : new ArrayList<KGExecute>(executes)) {
            execute.before(pdfReader, pdfStamper);
        }
        // Pages form the outer loop, so every operation handles a page before any of them moves to
        // the next page.
        for (int pagen = 1; pagen <= pdfReader.getNumberOfPages(); pagen++) {
            for (KGExecute execute : new ArrayList<KGExecute>(executes)) {
                execute.execute(pdfReader, pdfStamper, pagen);
            }
        }
        for (KGExecute execute : new ArrayList<KGExecute>(executes)) {
            execute.after(pdfReader, pdfStamper);
        }
        // close is reached only if no phase throws, and it writes the result to out.
        pdfStamper.close();
    }
}
