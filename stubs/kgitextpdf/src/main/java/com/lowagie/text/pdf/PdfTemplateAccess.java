// Stand-in helper: OpenPDF keeps PdfTemplate.getFormXObject package-private; this class sits in
// OpenPDF's own package to hand it out. Relocated with OpenPDF to com.KGitextpdf.text.pdf.
package com.lowagie.text.pdf;

import java.io.IOException;

public class PdfTemplateAccess {

    public static PdfStream getFormXObject(PdfTemplate template, int compressionLevel) throws IOException {
        return template.getFormXObject(compressionLevel);
    }
}
