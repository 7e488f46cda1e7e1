// Stand-in: an interface of the PDF library family's signing API (com.KGitextpdf.text.pdf.security).
// Compiled as com.lowagie.text.pdf.security and relocated with OpenPDF. No member is called.
package com.lowagie.text.pdf.security;

public interface ExternalDigest {
}
