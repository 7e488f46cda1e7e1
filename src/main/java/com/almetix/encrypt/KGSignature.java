/*
 * Loads a PKCS#12 keystore, takes the first alias that holds a key entry, and sets up one
 * SHA1withRSA Signature with its private key. Callers add data with update and then call sign,
 * which resets the Signature so the next document can be signed with the same key. getChain
 * returns the certificate chain stored under that same alias. The static verify checks a signature
 * with a certificate's public key and a named algorithm, and does not touch any instance. One
 * instance holds one Signature, so interleaved update calls from several threads would mix their
 * data.
 */
package com.almetix.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * 用PKCS#12证书文件中的私钥做 SHA1withRSA 签名，及签名验证
 */
public class KGSignature {

    private static final String SIGN_ALGORITHM = "SHA1withRSA";

    private final Certificate[] chain;
    private final Signature signature;

    /**
     * 读取PKCS#12证书，取第一个私钥条目
     * @param pkcs12 证书数据流
     * @param storePassword 证书库密码
     * @param keyPassword 私钥密码
     */
    public KGSignature(InputStream pkcs12, String storePassword, String keyPassword)
            throws GeneralSecurityException, IOException {
        // A null store password becomes an empty array, and a null key password falls back to the
        // store password.
        char[] storePwd = storePassword == null ? new char[0] : storePassword.toCharArray();
        char[] keyPwd = keyPassword == null ? storePwd : keyPassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(pkcs12, storePwd);
        // Aliases come in the keystore's enumeration order, so in a file with several keys the
        // first key entry found is used.
        String alias = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String name = aliases.nextElement();
            if (keyStore.isKeyEntry(name)) {
                alias = name;
                break;
            }
        }
        if (alias == null) {
            throw new GeneralSecurityException("证书文件中没有私钥");
        }
        // A wrong key password makes getKey throw, so the constructor fails instead of producing
        // an unusable signer.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyPwd);
        this.chain = keyStore.getCertificateChain(alias);
        this.signature = Signature.getInstance(SIGN_ALGORITHM);
        this.signature.initSign(privateKey);
    }

    /**
     * 添加待签名数据
     */
    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    /**
     * 对已添加的数据签名，之后可重新 update 签下一份数据
     * @return 签名值
     */
    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    /**
     * @return 私钥对应的证书链
     */
    public Certificate[] getChain() {
        return chain;
    }

    /**
     * 验证签名
     * @param cert 签名者证书
     * @param signature 签名值
     * @param data 原文
     * @param algorithm 签名算法，如 SHA1withRSA
     * @return 签名是否正确
     */
    public static boolean verify(X509Certificate cert, byte[] signature, byte[] data, String algorithm) {
        try {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data);
            // Only a SignatureException from verify, such as a malformed signature value, returns
            // false. Errors from getInstance, initVerify or update reach the outer catch and are
            // rethrown as RuntimeException.
            try {
                return verifier.verify(signature);
            } catch (SignatureException e) {
                // 签名值格式错误（如长度不符）即验证不通过
                return false;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
