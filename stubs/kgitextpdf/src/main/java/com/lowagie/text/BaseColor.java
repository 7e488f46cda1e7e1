// Stand-in: the colour class of the PDF library family the code imports as com.KGitextpdf.
// Compiled as com.lowagie.text and relocated with OpenPDF to com.KGitextpdf.text.
package com.lowagie.text;

import java.awt.Color;

public class BaseColor extends Color {

    public static final BaseColor BLACK = new BaseColor(0, 0, 0);

    public BaseColor(int red, int green, int blue) {
        super(red, green, blue);
    }
}
