/*
 * Base for SM2 signers: it fixes the reported algorithms to SM3 hashing and SM2 encryption and
 * leaves sign and getCertificate to subclasses. It also holds a settable sesSignature byte array
 * for the data a signing API returned.
 */
package com.almetix.pdf.signinter;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * 国密证书签署
 */
public abstract class DigitalSignatureSM2 implements DigitalSignature{
	/**
	 * 签名API签署返回的数据
	 * @see DigitalSignature#sign(byte[])
	 */
	private byte[] sesSignature;
	
	@Override
	public String getHashAlgorithm() {
		return "SM3";
	}

	@Override
	public String getEncryptionAlgorithm() {
		return "SM2";
	}

	@Override
	public abstract byte[] sign(byte[] message) throws GeneralSecurityException;
	
	@Override
	public abstract X509Certificate[] getCertificate();
	
	public void setSesSignature(byte[] sesSignature){
		this.sesSignature = sesSignature;
	}
	
	public byte[] getSesSignature(){
		return this.sesSignature;
	}
}
