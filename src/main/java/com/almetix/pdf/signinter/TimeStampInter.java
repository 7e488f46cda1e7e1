package com.almetix.pdf.signinter;

/**
 * 时间戳获取，由调用方提供
 */
public interface TimeStampInter {

    /**
     * @param signature 签名值
     * @return RFC 3161 TimeStampResp
     */
    byte[] getTimeStamp(byte[] signature);
}
