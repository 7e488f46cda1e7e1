package com.almetix.pdf.signinter;

/**
 * 以证书字节给出签名证书的数字签名
 */
public interface DigitalSignatureCertBytes extends DigitalSignature {

    byte[] getCert();
}
