package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.signinter.TimeStampInter;

/**
 * 电子印章的附加操作
 */
public abstract class KGPdfElectronicExecute {

    protected TimeStampInter timeStampInter;

    public abstract void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash);

    public void setTimeStampInter(TimeStampInter timeStampInter) {
        this.timeStampInter = timeStampInter;
    }
}
