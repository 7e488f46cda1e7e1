// Stand-in: the affine transform of the PDF library family the code imports as com.KGitextpdf.
// Compiled as com.lowagie.awt.geom and relocated with OpenPDF to com.KGitextpdf.awt.geom.
package com.lowagie.awt.geom;

public class AffineTransform extends java.awt.geom.AffineTransform {

    public AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        super(m00, m10, m01, m11, m02, m12);
    }
}
