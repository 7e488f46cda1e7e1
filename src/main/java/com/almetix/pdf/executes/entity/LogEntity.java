package com.almetix.pdf.executes.entity;

/**
 * 签章日志信息
 */
public class LogEntity {
    private String logType;
    private String logSort;
    private String keySN;
    private String signSN;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogSort() {
        return logSort;
    }

    public void setLogSort(String logSort) {
        this.logSort = logSort;
    }

    public String getKeySN() {
        return keySN;
    }

    public void setKeySN(String keySN) {
        this.keySN = keySN;
    }

    public String getSignSN() {
        return signSN;
    }

    public void setSignSN(String signSN) {
        this.signSN = signSN;
    }
}
