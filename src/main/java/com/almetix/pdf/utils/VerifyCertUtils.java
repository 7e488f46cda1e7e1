package com.almetix.pdf.utils;

import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * 签章者证书验证
 */
public class VerifyCertUtils {

	/**
	 * 验证签章者证书：证书存在、当前在有效期内，且电子印章列有证书时须在印章的证书列表中
	 * @param seal 电子印章
	 * @param chain 签章者证书链，chain[0]为签章者证书
	 * @throws KGErrorSm2VerifyException 验证不通过
	 */
	public static void verifySignCert(SealGM seal, Certificate[] chain) throws CertificateEncodingException {
		if (chain == null || chain.length == 0 || chain[0] == null) {
			throw new KGErrorSm2VerifyException("验证签章者证书失败：签章者证书为空！");
		}
		Certificate signCert = chain[0];
		if (!(signCert instanceof X509Certificate)) {
			throw new KGErrorSm2VerifyException("验证签章者证书失败：不是X.509证书！");
		}
		try {
			((X509Certificate) signCert).checkValidity();
		} catch (CertificateExpiredException e) {
			throw new KGErrorSm2VerifyException("验证签章者证书失败：签章者证书已过期！");
		} catch (CertificateNotYetValidException e) {
			throw new KGErrorSm2VerifyException("验证签章者证书失败：签章者证书尚未生效！");
		}
		List<byte[]> certList = seal.getCertList();
		if (certList != null && !certList.isEmpty()) {
			byte[] encoded = signCert.getEncoded();
			for (byte[] cert : certList) {
				if (Arrays.equals(encoded, cert)) {
					return;
				}
			}
			throw new KGErrorSm2VerifyException("验证签章者证书失败：签章者证书与电子印章不匹配！");
		}
	}
}
