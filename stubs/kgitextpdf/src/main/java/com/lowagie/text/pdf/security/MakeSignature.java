// Stand-in: the signing entry class of the PDF library family (com.KGitextpdf.text.pdf.security);
// only its CryptoStandard enum is used. Compiled as com.lowagie.text.pdf.security and relocated.
package com.lowagie.text.pdf.security;

public class MakeSignature {

    public enum CryptoStandard { CMS, CADES }
}
