/*
 * Computes a message digest over a whole stream with the named algorithm from the provider
 * registered as KGBC. It reads in 8192-byte chunks and closes the stream in the finally block,
 * even when the algorithm lookup or the reading fails.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class KGDigest {

    /**
     * 生成摘要，读取完成后关闭输入流
     * @param in 数据流
     * @param hashAlgorithm hash算法(SM3、MD5、SHA-1、SHA-256、SHA-384、SHA-512...)
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public static byte[] digest(InputStream in, String hashAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(hashAlgorithm, "KGBC");
            byte buf[] = new byte[8192];
            int n;
            // The loop ends at the first read that returns zero or end of stream.
            while ((n = in.read(buf)) > 0) {
                messageDigest.update(buf, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return messageDigest.digest();
    }

}
