package com.almetix.pdf.signinter;

/**
 * 时间戳验证，由调用方提供
 */
public interface TimeStampValidInter {

    /**
     * @param timeStampResp RFC 3161 TimeStampResp
     * @param signature 加盖时间戳的签名值
     */
    boolean valid(byte[] timeStampResp, byte[] signature);
}
