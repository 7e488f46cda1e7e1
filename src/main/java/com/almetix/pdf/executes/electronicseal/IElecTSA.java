package com.almetix.pdf.executes.electronicseal;

/**
 * 时间戳电子印章权限生成器，由调用方提供
 */
public interface IElecTSA {

    void sendTsaRequest(String hash);

    /** Base64 的时间戳时间 */
    String getTSTime();

    String getTSCert();
}
