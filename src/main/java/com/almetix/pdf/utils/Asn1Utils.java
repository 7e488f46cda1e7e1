package com.almetix.pdf.utils;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 数据转换工具
 */
public class Asn1Utils {

	/**
	 * SM2签名值由DER编码的 SEQUENCE{r, s} 转为 r‖s（各32字节）
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		ASN1Sequence sequence=ASN1Sequence.getInstance(signData);		 
		ASN1Integer r=(ASN1Integer) sequence.getObjectAt(0);
		ASN1Integer s=(ASN1Integer) sequence.getObjectAt(1);
		
		byte[] sig1=r.getValue().toByteArray();
		byte[] sig2=s.getValue().toByteArray();
		
		byte[] buff = new byte[64];
		
		int srcPos = 0;
		int dest = 0;
		if (sig1.length<32) {
			dest = 32 -sig1.length;
			System.arraycopy(sig1,srcPos,buff,dest,sig1.length);
		}else{
			 srcPos = (sig1.length ==32)?0:(sig1.length- 32);
			System.arraycopy(sig1,srcPos,buff,0,32);
		}
		if (sig2.length<32) {
			dest = 64 -sig2.length;
			System.arraycopy(sig2,0,buff,dest,sig2.length);
		}else{
			srcPos = (sig2.length ==32)?0:(sig2.length- 32);
			System.arraycopy(sig2,srcPos,buff,32,32);
		}
		return buff;
	}
}
