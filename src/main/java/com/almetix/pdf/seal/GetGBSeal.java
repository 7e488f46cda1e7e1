/*
 * Fetches a seal from the stamp system over the GB service route: the constructor builds one
 * ConnectStampSystemUtil from the connection values, and getSeal hands the lookup to its
 * getSealByEsid.
 */
package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.IOException;

/**
 * 国标服务方式获取印章
 */
public class GetGBSeal implements GetSealInter {

	private ConnectStampSystemUtil cUtil = null;
	/**
	 * @param url 印章系统地址
	 * @param salt 应用密钥，请参见印章系统介绍慨述(应用开发需要)
	 * @param appid 应用标识，请参见印章系统介绍慨述(应用开发需要)
	 * @param esid  印章标识
	 */
	public GetGBSeal(String url, String salt, String appid, String esid) {
		cUtil = new ConnectStampSystemUtil(url, salt, appid, esid);
	}

	@Override
	public JSONObject getSeal() throws IOException {
		JSONObject retObj = null;
		// Any exception from the lookup, checked or not, is rethrown wrapped in a
		// RuntimeException, so callers never receive the declared IOException from here.
		try {
			 retObj = cUtil.getSealByEsid();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return retObj;
		
	}

}
