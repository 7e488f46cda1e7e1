package com.almetix.pdf.executes.signature;

import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfStamper;

/**
 * 签批域的附加操作
 */
public abstract class KGPdfSignaureExecute {

    public abstract void execute(PdfStamper pdfStamper, PdfFormField sigField, int pagen);
}
