package com.almetix.pdf.signinter;

import com.KGitextpdf.text.pdf.security.ExternalSignature;

import java.security.cert.X509Certificate;

/**
 * 数字签名接口：签名并给出签名证书
 */
public interface DigitalSignature extends ExternalSignature {

    X509Certificate[] getCertificate();
}
