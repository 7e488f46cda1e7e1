/*
 * Signs data through a remote server with international algorithms, RSA by default, and rebuilds
 * the signer's certificate chain from the reply. sign posts the message together with keySN,
 * signSN and the encryption algorithm through KGHttpUtils. It then fills x509Certificates,
 * startTime and endTime, which getCertificate, getStartTime and getEndTime return afterwards;
 * before the first sign they are null. setSignSN and setEncryptionAlgorithm only take effect if
 * they are called before sign.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONArray;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 国际算法服务方式签署
 */
public class DigitalSignatureByServer implements DigitalSignature {

	/**
	 * Sent to the server as the encryption algorithm until setEncryptionAlgorithm replaces it.
	 */
	private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";
	/**
	 * 默认HASH 算法
	 */
	private static final String DEFAULT_HASHALGORITHM = "SHA-1";

	/**
	 * 服务器地址
	 */
	private String url;
	/**
	 * 设备证书KEYSN
	 */
	private String keySN;
	/**
	 * 签名标识
	 */
	private String signSN;
	
	private X509Certificate[] x509Certificates;
	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
	/**
	 * Only reported through getHashAlgorithm; sign does not pass it to the server.
	 */
	private String hashAlgorithm = DEFAULT_HASHALGORITHM;
	
	private KGHttpUtils httpUtils;
	private String startTime;
	private String endTime;
	
	/**
	 * @param url 服务器地址
	 * @param keySN 设备证书KEYSN
	 */
	public DigitalSignatureByServer(String url, String keySN){
		this.httpUtils = new KGHttpUtils();
		this.url = url;
		this.keySN = keySN;
	}

	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		//获取证书、签名结果
		Map<String, Object> map = httpUtils.sign(url, keySN, signSN, message, encryptionAlgorithm);
		
		//生成证书链
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		String chainContent = null;
		// With no chain in the reply (null or an empty string), the single certificate in
		// certBytes becomes a one-element chain, and its own validity period is used.
		if(map.get("chain")==null || "".equals(map.get("chain"))){
			X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream((byte[]) map.get("certBytes")));
			//获取有效起止日期
            this.startTime = KGDateUtils.dateTime(x509Certificate.getNotBefore());
            this.endTime = KGDateUtils.dateTime(x509Certificate.getNotAfter());
            x509Certificates = new X509Certificate[]{x509Certificate};
		}else{
			// The chain is a JSON array of Base64 strings, each decoded and parsed in order; for
			// example, a two-string array yields two certificates. The validity dates are read
			// from element 0 only.
			chainContent = (String)map.get("chain");
			Object[] chainArray = JSONArray.parseArray(chainContent).toArray();
            x509Certificates = new X509Certificate[chainArray.length];
			KGBase64 base64 = new KGBase64();
			for(int i=0; i<chainArray.length; i++){
		    	X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(base64.decode((String) chainArray[i])));
		    	x509Certificates[i] = x509Certificate;
		    }	
			this.startTime = KGDateUtils.dateTime(x509Certificates[0].getNotBefore());
			this.endTime = KGDateUtils.dateTime(x509Certificates[0].getNotAfter());
		}
		
		// signData is returned as the raw signature bytes; if the entry is missing the result is
		// null.
		return (byte[]) map.get("signData");
	}

	@Override
	public X509Certificate[] getCertificate() {
		return x509Certificates;
	}
	
	public String getStartTime(){
		return this.startTime;
	}
	
	public String getEndTime(){
		return this.endTime;
	}
    
    public void setEncryptionAlgorithm(String encryptionAlgorithm){
    	this.encryptionAlgorithm = encryptionAlgorithm;
    }
    
    public void setHashAlgorithm(String hashAlgorithm){
    	this.hashAlgorithm = hashAlgorithm;
    }

	@Override
	public String getEncryptionAlgorithm() {
		return this.encryptionAlgorithm;
	}

	@Override
	public String getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

}
