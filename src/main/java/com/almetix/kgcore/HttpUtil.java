/*
 * Sends one JSON object as a UTF-8 POST body and returns the whole response body decoded as UTF-8
 * text. Status codes of 400 and above are read from the error stream, so an error body comes back
 * as an ordinary result instead of an exception. I/O failures become
 * KGServerInterfaceErrorException naming the URL, and the connection is disconnected in every
 * case.
 */
package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 以JSON方式调用服务接口
 */
public class HttpUtil {

    /**
     * POST JSON（UTF-8），返回应答内容
     */
    public String getResult(String url, JSONObject param) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(param.toJSONString().getBytes(StandardCharsets.UTF_8));
            // The body must be fully written and the stream closed before the response is
            // requested.
            out.close();
            // getResponseCode sends the request. For codes of 400 and above getInputStream would
            // throw, so the error stream is used; it can be null, which the loop treats as an
            // empty body.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KGServerInterfaceErrorException("访问服务失败：" + url + "，" + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
