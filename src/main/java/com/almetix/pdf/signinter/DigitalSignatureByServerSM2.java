/*
 * Signs data through a remote server with SM2. The result comes back either as the bytes of the
 * Base64 text or, when clientVerify is set, as the package built by DisposeSigndataToClient. Each
 * sign call stores the returned certificate bytes so that getCert can hand them out afterwards.
 * getCertificate, getHashAlgorithm and getEncryptionAlgorithm return null, so the certificate is
 * available only through getCert.
 */
package com.almetix.pdf.signinter;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 国密算法服务方式签署
 */
public class DigitalSignatureByServerSM2 implements DigitalSignatureCertBytes {

    /**
     * 默认加密算法
     */
    private static final String DEFAULT_ENCRYPTIONALGORITHM = "SM2";
    /**
     * 服务器地址
     */
    private String url;
    /**
     * 设备证书KEYSN
     */
    private String keySN;
    /**
     * 签名结果的证书信息
     */
    private byte[] cert;
    /**
     * 加密算法
     */
    private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
    /**
     * 是否需要在客户端验证签名
     * 默认false
     */
    private boolean clientVerify = false;

    /**
     * 构造方法
     *
     * @param url    签名服务器地址
     * @param keySN 设备证书keysn
     */
    public DigitalSignatureByServerSM2(String url, String keySN) {
        this.url = url;
        this.keySN = keySN;
    }

    @Override
    public X509Certificate[] getCertificate() {
        return null;
    }

    @Override
    public String getHashAlgorithm() {
        return null;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return null;
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        // A new KGHttpUtils is created on every call, and no signSN is sent with the request.
        KGHttpUtils httpUtils = new KGHttpUtils();
        Map<String, Object> map = httpUtils.sign(url, keySN, message, encryptionAlgorithm);
        // cert is overwritten on each call, so getCert reflects the most recent sign, or is null
        // before any.
        cert = (byte[]) map.get("certBytes");
        KGBase64 base64 = new KGBase64();
        if (!clientVerify) {
            // On the default path the signature is Base64-encoded and the bytes of that text, in
            // the platform default charset, are returned instead of the raw signature.
            return base64.encode((byte[]) map.get("signData")).getBytes();
        } else {
            byte[] ret_data = null;
            try {
                // Here the certificate is Base64-encoded but the signature is passed raw; an
                // IOException while combining them is rethrown unchecked.
                ret_data = DisposeSigndataToClient.spellSignadata(base64.encode((byte[]) map.get("certBytes")),
                        (byte[]) map.get("signData"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return ret_data;
        }
    }

    @Override
    public byte[] getCert() {
        return cert;
    }

    public boolean isClientVerify() {
        return clientVerify;
    }

    /**
     * 设置是否需要在客户端本地验签
     * @param clientVerify
     */
    public void setClientVerify(boolean clientVerify) {
        this.clientVerify = clientVerify;
    }

}
