package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

/**
 * 获取印章
 */
public interface GetSealInter {

    JSONObject getSeal() throws IOException;
}
