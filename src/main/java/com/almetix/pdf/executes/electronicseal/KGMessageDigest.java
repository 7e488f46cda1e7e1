package com.almetix.pdf.executes.electronicseal;

/**
 * 摘要算法
 */
public abstract class KGMessageDigest {

    public abstract void update(byte[] data);

    public abstract byte[] digest();
}
