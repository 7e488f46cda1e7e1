/*
 * Exchanges IMsgServer packets with the signature server as flat JSON objects through HttpUtil.
 * sendPacktToServer posts the packet's fields, replaces them with the reply's fields as strings,
 * and throws the server's MESSAGE unless STATUS is "0". sign builds a SIGNATURE packet on top of
 * it and Base64-decodes the returned signature and certificate. Because the same packet carries
 * the reply, the request fields are gone after each call.
 */
package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * 签章服务器接口
 */
public class KGHttpUtils {

    /**
     * 发送数据包，应答的字段替换数据包的字段；STATUS不为"0"时抛出服务器的MESSAGE
     */
    public void sendPacktToServer(String url, IMsgServer msgServer) {
        JSONObject request = new JSONObject();
        request.putAll(msgServer.msgs);
        JSONObject reply = JSONObject.parseObject(new HttpUtil().getResult(url, request));
        // A null parse result is reported as no reply, before the packet is touched.
        if (reply == null) {
            throw new KGServerInterfaceErrorException("签章服务器无应答：" + url);
        }
        // Clearing first means no request field survives; for example DATA sent by sign cannot be
        // read back afterwards.
        msgServer.msgs.clear();
        for (Map.Entry<String, Object> entry : reply.entrySet()) {
            // Values become text through toString, so a numeric STATUS 0 becomes "0" and passes,
            // and nested objects become JSON text.
            msgServer.SetMsgByName(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        // A missing STATUS counts as a failure, and the message may then be null.
        if (!"0".equals(msgServer.GetMsgByName("STATUS"))) {
            throw new KGServerInterfaceErrorException(msgServer.GetMsgByName("MESSAGE"));
        }
    }

    public Map<String, Object> sign(String url, String keySN, byte[] message, String algorithm) {
        // Same request with no SIGNSN field.
        return sign(url, keySN, null, message, algorithm);
    }

    /**
     * 服务器签名
     * @return signData（签名值），certBytes（签名证书），chain（证书链，可为空）
     */
    public Map<String, Object> sign(String url, String keySN, String signSN, byte[] message, String algorithm) {
        KGBase64 base64 = new KGBase64();
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "SIGNATURE");
        msgServer.SetMsgByName("KEYSN", keySN);
        if (signSN != null) {
            msgServer.SetMsgByName("SIGNSN", signSN);
        }
        msgServer.SetMsgByName("ALGORITHM", algorithm);
        // The data goes out as standard Base64, and the replies are decoded with the same table.
        msgServer.SetMsgByName("DATA", base64.encode(message));
        sendPacktToServer(url, msgServer);

        // The map holds signData and certBytes as byte arrays, and chain as a String.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("signData", base64.decode(msgServer.GetMsgByName("SIGNDATA")));
        map.put("certBytes", base64.decode(msgServer.GetMsgByName("CERTDATA")));
        String chain = msgServer.GetMsgByName("CHAIN");
        // CHAIN is kept as raw text without decoding, and is an empty string when absent.
        map.put("chain", chain == null ? "" : chain);
        return map;
    }
}
