/*
 * Ordered map of named string fields. LinkedHashMap keeps insertion order, setting a name again
 * overwrites it, and a missing name yields null. msgs is package-visible so KGHttpUtils can copy
 * it and replace its contents.
 */
package com.almetix.kgcore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 与签章服务器交换的数据包：按名称存取的字符串字段
 */
public class IMsgServer {

    final Map<String, String> msgs = new LinkedHashMap<String, String>();

    public void SetMsgByName(String name, String value) {
        msgs.put(name, value);
    }

    public String GetMsgByName(String name) {
        return msgs.get(name);
    }
}
