/*
 * Signs data through a remote stamp service, using ConnectStampSystemUtil with the settings given
 * at construction. Each sign call sends the message and gets Base64 sigData back. It keeps the
 * certificate held in the second element of that DER sequence and returns the Base64 text itself
 * as UTF-8 bytes. getCertificate and getCert expose that certificate only after a successful sign,
 * and a caller can store the finished signature structure back with setSesSignature.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;

/**
 * 线上签章使用
 * 
 */
public class DigitalSignatureByGB implements DigitalSignatureCertBytes {

	private String	url;
	private String	salt;
	private String	appid;
	private String	sealCode;
	private String	orderId;
	private String	title;
	/**
	 * Holds the certificate bytes from the last sign call; this is null before any call.
	 */
	private byte[]	cert;
	private byte[] sesSignature;
	/**
	 * Sent to the service with each sign call; it stays "1" unless setDoSm3 changes it first.
	 */
	private String doSm3 = "1";
	private String qrCodeUid;

	/**
	 * 
	 * @param url 签名/签章URL
	 * @param salt  KeyId，账号SDK加密桥接的时候，我们分配的
	 * @param appid  APPID，账号SDK加密桥接的时候，我们分配的
	 * @param sealCode  SealCode,金格章的编码
	 * @param orderId 登录账号
	 * @param title  Enter Title of Office/Contract/Document/CV
	 */
	public DigitalSignatureByGB(String url, String salt, String appid, String sealCode, String orderId, String title) {

		this.url = url;
		this.salt = salt;
		this.appid = appid;
		this.sealCode = sealCode;
		this.orderId = orderId;
		this.title = title;

	}

	@Override
	public String getHashAlgorithm() {

		return "SM3";
	}

	@Override
	public String getEncryptionAlgorithm() {

		return "SM2";
	}

	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		try {
			// A new helper is built on every call, so setDoSm3 and setQrCodeUid must be called
			// before sign to take effect.
			ConnectStampSystemUtil cUtil = new ConnectStampSystemUtil(url, salt, appid, sealCode, orderId, title, doSm3);

			cUtil.setQrCodeUid(qrCodeUid);
			JSONObject retObj = cUtil.textSign(message);
			String sigData = retObj.getString("sigData");
			KGBase64 base64 = new KGBase64();
			byte[] sign = base64.decode(sigData);
			ASN1Sequence signSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(sign);

			// The response must be a sequence whose element 1 is an octet string holding the
			// certificate; any other shape fails with a ClassCastException.
			DEROctetString certString = (DEROctetString) signSeq.getObjectAt(1);
			cert = certString.getOctets();

			// The Base64 text is returned, not the decoded bytes, so callers decode it themselves.
			return sigData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Checked encoding and I/O errors are rethrown as unchecked exceptions.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public X509Certificate[] getCertificate() {
		X509Certificate[] x509Certificates = null;
		// Returns null until sign has stored a certificate; otherwise it returns a one-element
		// array parsed with the KGBC provider.
		if (cert != null) {
			X509Certificate x509Certificate = null;
			try {

				CertificateFactory factory = CertificateFactory.getInstance("X.509", "KGBC");
				x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));

			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}

			x509Certificates = new X509Certificate[] { x509Certificate };
		}
		return x509Certificates;
	}

	@Override
	public byte[] getCert() {
		return cert;
	}

	public byte[] getSesSignature() {
		return sesSignature;
	}

	public void setSesSignature(byte[] sesSignature) {
		this.sesSignature = sesSignature;
	}

	public void setDoSm3(String doSm3) {
		this.doSm3 = doSm3;
	}

	public void setQrCodeUid(String qrCodeUid) {
		this.qrCodeUid = qrCodeUid;
	}
}
