/*
 * Calls a remote seal service over HTTP and returns its parsed JSON replies. Each protected call
 * first fetches a fresh random value from /api/randomN. It then derives a check code from that
 * value and the salt, and posts appid, random value and check code along with the call's own
 * fields. textSign sends the Base64 of the message with the seal code, order id, title and any
 * optional fields. getSealByEsid asks for the seal identified by esid. A reply whose "code" is not
 * "0" becomes a KGServerInterfaceErrorException carrying the server's code and message.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConnectStampSystemUtil {
	/**
	 * Base address; each endpoint path is appended to it as is, so a trailing slash here yields a
	 * doubled slash.
	 */
	private String url = null;
	private String salt = null;
	private String appid = null;
	private String esid = null;
	private String orderId = null;
	private String title = null;
	/**
	 * Optional: when null or empty, its key is left out of the textSign request.
	 */
	private String doSm3 = null;
	/**
	 * Stays set on this instance for every later textSign call; it is never cleared.
	 */
	private String qrCodeUid = null;

	public ConnectStampSystemUtil(String url, String salt,String appid,String esid){
		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.esid = esid;
	}
	
	/**
	 * Constructors chain to the four-argument one; any field not passed stays null.
	 */
	public ConnectStampSystemUtil(String url, String salt,String appid,String esid,String orderId,String title){
		this(url, salt, appid, esid);
		this.orderId = orderId;
		this.title = title;
		
	}
	
	public ConnectStampSystemUtil(String url, String salt,String appid,String esid,String orderId,String title, String doSm3){
		this(url, salt, appid, esid, orderId, title);
		this.doSm3 = doSm3;
		
	}
	
	public void setQrCodeUid(String qrCodeUid) {
		this.qrCodeUid = qrCodeUid;
	}	
	/**
	 * Makes two HTTP round trips, first for the random value and then for the signing call itself.
	 */
	public JSONObject textSign(byte[] message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String textSignUrl = this.url + "/api/textSign";
		String randomN = getRandomN();
		KGBase64 base64 = new KGBase64();
		JSONObject jObject = new JSONObject();
		jObject.put("appid",this.appid );
		jObject.put("randomN",randomN );
		jObject.put("checkCode",getCheckCode64(randomN) );
		jObject.put("sealCode",this.esid );
		jObject.put("orderId",this.orderId );
		jObject.put("title",this.title );
		jObject.put("base64Content",base64.encode(message) );
		// Sent only when non-empty, so the service's own default applies otherwise.
		if(this.doSm3 != null && this.doSm3.length() > 0)
		{
			jObject.put("sm3" , this.doSm3);
		}			
		if(this.qrCodeUid != null && this.qrCodeUid.length() > 0)
		{
			jObject.put("qrCodeUid" , this.qrCodeUid);
		}		
		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(textSignUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(result);
		// The code is compared as a string; a reply with no code gives null, which also throws.
		if(!"0".equals(retObj.getString("code"))){
			throw new KGServerInterfaceErrorException("从电子印章系统获取签名值异常, code="+retObj.getString("code")+", message:"+retObj.getString("message"));
		}
	    return retObj; 
	}
	public JSONObject getSealByEsid() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String getSealUrl = this.url + "/api/getSealByEsid";
		String randomN = getRandomN();
		JSONObject jObject = new JSONObject();
		jObject.put("esid",this.esid );
		jObject.put("appid",this.appid );
		jObject.put("randomN",randomN );
		jObject.put("checkCode",getCheckCode64(randomN) );
		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(getSealUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(result);
		if(!"0".equals(retObj.getString("code"))){
			throw new KGServerInterfaceErrorException("从电子印章系统获取印章异常, code="+retObj.getString("code")+", message:"+retObj.getString("message"));
		}
	    return retObj; 
	}	
	/**
	 * Posts only appid, with no check code, because the check code is computed from the value this
	 * call returns.
	 */
	public String getRandomN() {
		String randomNUrl = this.url + "/api/randomN";
		JSONObject jObject = new JSONObject();
		jObject.put("appid",this.appid );
		
		HttpUtil httpUtil = new HttpUtil();
		String ret = httpUtil.getResult(randomNUrl, jObject);
		JSONObject retObj = JSONObject.parseObject(ret);
		if(!"0".equals(retObj.getString("code"))){
			throw new KGServerInterfaceErrorException("从电子印章应用系统获取随机数异常, code="+retObj.getString("code")+", message:"+retObj.getString("message"));
		}
	    return retObj.getString("randomN"); 
	}
	/**
	 * Hashes the random value followed by the salt. For "abc" and salt "s", "abcs" is hashed, and
	 * the 64 hex characters of the digest, not the 32 raw bytes, are what get Base64-encoded.
	 */
	private String getCheckCode64(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		KGBase64 base64 = new KGBase64();
		return base64.encode(getSHA256Hex(randomN + this.salt).getBytes("UTF-8"));
	}

	/**
	 * The 32-byte SHA-256 digest becomes a 64-character hex string.
	 */
	private String getSHA256Hex(String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest messageDigest;
		messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(inputStr.getBytes("UTF-8"));
		byte[] result = messageDigest.digest();
		return new String(org.kg.bouncycastle.util.encoders.Hex.encode(result));
	}
}
