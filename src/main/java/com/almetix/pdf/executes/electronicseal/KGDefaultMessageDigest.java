/*
 * Adapts the JDK SHA-1 MessageDigest to KGMessageDigest: update feeds bytes in, and digest returns
 * the 20-byte result and resets the digest for reuse.
 */
package com.almetix.pdf.executes.electronicseal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 默认摘要算法实现。
 *  
 */
public class KGDefaultMessageDigest extends KGMessageDigest {

    private MessageDigest messageDigest;

    public KGDefaultMessageDigest() {
        try {
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm surfaces as an unchecked exception thrown from the constructor.
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] digest() {
        return messageDigest.digest();
    }

    @Override
    public void update(byte[] data) {
        messageDigest.update(data);
    }
}
