/*
 * RC4 stream cipher. setKey fills a 256-entry permutation from the key and resets the counters x
 * and y. Each write then XORs every byte with the next keystream byte and writes the result.
 * setKey must be called first, and the keystream carries on across writes, so two 5-byte writes
 * equal one 10-byte write. Calling setKey again restarts the keystream.
 */
package com.almetix.encrypt;

import java.io.IOException;
import java.io.OutputStream;

/**
 * RC4 流加密。加密与解密是同一运算，setKey 后的密钥流在多次 write 之间连续。
 */
public class ARCFour {

    private final int[] state = new int[256];
    private int x;
    private int y;
    private boolean keySet = false;

    /**
     * 设置密钥并初始化密钥流
     * @param key 密钥（1～256字节）
     */
    public void setKey(byte[] key) {
        if (key == null || key.length == 0 || key.length > 256) {
            throw new IllegalArgumentException("RC4密钥长度必须为1～256字节");
        }
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // i % key.length repeats a short key over all 256 positions, and & 0xff keeps j in
            // 0..255.
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
        }
        x = 0;
        y = 0;
        keySet = true;
    }

    /**
     * 加密数据并写入输出流
     * @param data 原文
     * @param out 密文输出流
     */
    public void write(byte[] data, OutputStream out) throws IOException {
        if (!keySet) {
            throw new IllegalStateException("RC4密钥未设置");
        }
        // The whole result is built first and written with a single out.write call.
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int tmp = state[x];
            state[x] = state[y];
            state[y] = tmp;
            // The keystream byte is the entry indexed by the sum of the two swapped entries, taken
            // modulo 256.
            result[i] = (byte) (data[i] ^ state[(state[x] + state[y]) & 0xff]);
        }
        out.write(result);
    }
}
