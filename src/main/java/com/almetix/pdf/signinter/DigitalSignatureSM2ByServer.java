/*
 * Signs through a remote server with SM2 and turns the certificate data it returns into an
 * X509Certificate chain. sign sends keySN and signSN, then caches certBytes and, when present, the
 * chain entries. getCertificate reuses that cache; if sign has not yet run, it first makes a
 * signing request of its own. It parses the certificates with the KGBC provider.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 国密服务方式签署
 */
public class DigitalSignatureSM2ByServer extends DigitalSignatureSM2{
	private static final String ENCRYPTION_ALGORITHM = "SM2";
	  /**
     * 服务器地址
     */
    private String url;
    /**
     * 设备证书KEYSN
     */
    private String keySN;
    /**
     * 签名结果的证书信息
     */
    private byte[] certBytes;
    
    /**
     * Base64 certificate strings from the server's chain reply. This is null until a chain is
     * returned, and a later reply without a chain leaves the earlier entries in place.
     */
    private Object[] chainArray;
    
    private String signSN;
    
    private KGHttpUtils httpUtils;
    
	public DigitalSignatureSM2ByServer(String url, String keySN){
		this.httpUtils = new KGHttpUtils();
		this.url = url;
		this.keySN = keySN;
	}
	
	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		Map<String, Object> map = httpUtils.sign(url, keySN, signSN, message, ENCRYPTION_ALGORITHM);
		String chainContent = (String)map.get("chain");
		/*
		 * 证书链赋值
		 */
		if(chainContent!=null && !"".equals(chainContent)){
			Object obj = JSONArray.parse(chainContent);
			JSONArray jsonArray = (JSONArray)obj;	
			this.chainArray = jsonArray.toArray();
		}
		this.certBytes =  (byte[]) map.get("certBytes");
		return (byte[]) map.get("signData");
	}

	@Override
	public X509Certificate[] getCertificate() {
		if(this.certBytes==null){
			// When nothing is cached, the fixed message "1" is signed without signSN, only to
			// obtain certBytes and the chain.
			Map<String, Object> map = httpUtils.sign(this.url, this.keySN, "1".getBytes(), ENCRYPTION_ALGORITHM);
			this.certBytes = (byte[]) map.get("certBytes");
			String chainContent = (String) map.get("chain");
			/*
			 * 证书链赋值
			 */
			if(chainContent!=null && !"".equals(chainContent)){
				Object obj = JSONArray.parse(chainContent);
				JSONArray jsonArray = (JSONArray)obj;
				this.chainArray = jsonArray.toArray();
			}
		}
		
		X509Certificate x509Certificate;
		try {
			// A security provider registered as "KGBC" is required. If it is missing, or any
			// certificate fails to parse, a RuntimeException carrying the cause's message is
			// thrown.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "KGBC");
			X509Certificate[] x509Certificates = null;
			x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(this.certBytes));
			// A chain, when present, is returned on its own in server order; otherwise the single
			// certificate from certBytes forms a one-element array.
			if(this.chainArray!=null){
				KGBase64 base64 = new KGBase64();
				x509Certificates = new X509Certificate[this.chainArray.length];
				for(int i=0; i<this.chainArray.length; i++){
					X509Certificate x509Cer = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(base64.decode((String) this.chainArray[i])));
			    	x509Certificates[i] = x509Cer;
			    }	
				return x509Certificates;
			}else{
				x509Certificates = new X509Certificate[]{x509Certificate};
				return x509Certificates;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}
	
	
}
