/*
 * Hashes a whole byte array with SM3 in one shot, using a fresh digest per call; the output size
 * comes from getDigestSize.
 */
package com.almetix.encrypt;

import org.kg.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 摘要（GM/T 0004）
 */
public class SM3Utils {

    /**
     * 计算SM3摘要
     * @param data 原文
     * @return 32字节摘要值
     */
    public static byte[] sm3Digest(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
