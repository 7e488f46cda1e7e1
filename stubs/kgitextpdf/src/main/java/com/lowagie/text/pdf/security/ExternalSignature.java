// Stand-in: the external signer interface of the PDF library family (com.KGitextpdf.text.pdf.security).
// Compiled as com.lowagie.text.pdf.security and relocated with OpenPDF.
package com.lowagie.text.pdf.security;

import java.security.GeneralSecurityException;

public interface ExternalSignature {

    String getHashAlgorithm();

    String getEncryptionAlgorithm();

    byte[] sign(byte[] message) throws GeneralSecurityException;
}
