/*
 * Breaks a DER seal signature sequence into a SignSealInfo by fixed element positions. Element 0
 * is the signed data, whose elements hold the version, the seal, the signing time and the document
 * hash. The seal's info holds a header, an id, a property sequence and a picture. The header
 * version decides the layout. For "4", generalized times and a certificate type come from the
 * property, signature and certificate come from the outer sequence, and a time stamp may follow as
 * a fifth element. Any other value uses UTC times, the certificate from the signed data and the
 * signature from outer element 1.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.executes.entity.SignSealInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERTaggedObject;
import org.kg.bouncycastle.asn1.DLSequence;

public class AnalyticalSealUtil {

		/**
		 * A structure that does not match these positions fails with a ClassCastException or an
		 * index error. A ParseException becomes a RuntimeException, while an IOException is
		 * printed and the partly filled object is returned.
		 */
		public static SignSealInfo sealinfo(ASN1Sequence sequence) {
			SignSealInfo signSealInfo = new SignSealInfo();
			try {
				//1、签章整体信息
				signSealInfo.setSesSignature(sequence.getEncoded());
				//2、待签名数据信息
				ASN1Sequence toSign = (ASN1Sequence) sequence.getObjectAt(0);
				signSealInfo.setTosignData(toSign.getEncoded());
				//2-1 获取待签名文档HASH值
				DERBitString sm3hash = (DERBitString) toSign.getObjectAt(3);
				byte[] sm3data = sm3hash.getBytes();
				signSealInfo.setHash(sm3data);
				//2-2、印章Eseal
				ASN1Sequence eseal = (ASN1Sequence) toSign.getObjectAt(1);
				signSealInfo.setEseal(eseal.getEncoded());
				//2-2-1、获取版本
				DERInteger dversion = (DERInteger) toSign.getObjectAt(0);
				// DERInteger.toString gives the decimal value, so a version of 4 becomes "4".
				String sealVer = dversion.toString();
				signSealInfo.setVersion(sealVer);
				//2-2-2、印章信息
				ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);
				ASN1Sequence header = (ASN1Sequence) esealInfo.getObjectAt(0);
				ASN1Sequence property = (ASN1Sequence) esealInfo.getObjectAt(2);
				ASN1Sequence picture = (ASN1Sequence) esealInfo.getObjectAt(3);
				DERIA5String esidstring = (DERIA5String) esealInfo.getObjectAt(1);
				String esid = esidstring.getString();
				signSealInfo.setEsId(esid);
				// The header version, not the signed data version read above, chooses the branch
				// below.
				DERInteger headerVersion = (DERInteger) header.getObjectAt(1);
				String ver = headerVersion.toString();
				signSealInfo.setHeaderVer(ver);
				ASN1String seidString = (ASN1String) header.getObjectAt(0);
				String sealID = seidString.getString();
				signSealInfo.setHeaderbs(sealID);
				ASN1String vidString = (ASN1String) header.getObjectAt(2);
				String sealVid = vidString.getString();
				signSealInfo.setHeaderfacVer(sealVid);

				DERIA5String picType = (DERIA5String) picture.getObjectAt(0);
				DEROctetString picData = (DEROctetString) picture.getObjectAt(1);
				DERInteger width = (DERInteger) picture.getObjectAt(2);
				DERInteger height = (DERInteger) picture.getObjectAt(3);
				signSealInfo.setPicData(picData.getOctets());

				DERInteger dertype = (DERInteger) property.getObjectAt(0);
				String type = dertype.toString();
				signSealInfo.setSealType(type);

				ASN1String selname = (ASN1String) property.getObjectAt(1);
				String sealName = selname.getString();
				signSealInfo.setSealName(sealName);
				Date date = null;
				byte[] signData = null;
				String signDate = "";
				byte[] certData = null;
				// The version 4 property order is type, name, certificate type, certificate list,
				// then the created, valid-from and valid-to times at indexes 4 to 6.
				if (ver.equals("4")) {
					ASN1GeneralizedTime create = (ASN1GeneralizedTime) property.getObjectAt(4);
					date = create.getDate();
					String createDate = KGDateUtils.date(date);
					signSealInfo.setCreateDate(createDate);

					ASN1GeneralizedTime start = (ASN1GeneralizedTime) property.getObjectAt(5);
					date = start.getDate();
					String validStart = KGDateUtils.date(date);
					signSealInfo.setValidStart(validStart);

					ASN1GeneralizedTime end = (ASN1GeneralizedTime) property.getObjectAt(6);
					date = end.getDate();
					String validEnd = KGDateUtils.date(date);
					signSealInfo.setValidEnd(validEnd);

					DERInteger ctype = (DERInteger) property.getObjectAt(2);
					String certtype = ctype.toString();
					signSealInfo.setCertType(certtype);

					DLSequence certseq = (DLSequence) property.getObjectAt(3);
					signSealInfo.setCertList(certseq);

					DERBitString signDataBits = (DERBitString) sequence.getObjectAt(3);
					signData = signDataBits.getBytes();
					ASN1GeneralizedTime signtime = (ASN1GeneralizedTime) toSign.getObjectAt(2);
					// getTimeString keeps the time exactly as encoded, without converting it to a
					// Date.
					signDate = signtime.getTimeString();
					DEROctetString certDataOctets = (DEROctetString) sequence.getObjectAt(1);
					certData = certDataOctets.getOctets();

					int num = sequence.size();
					// A fifth outer element is the time stamp; its time is extracted by
					// getTimeStamp and its raw bytes are kept as well.
					if (num == 5) {
						DERBitString timeDataBits = (DERBitString) sequence.getObjectAt(4);
						String timeStamp = getTimeStamp(sequence);
						signSealInfo.setTimeStamp(timeStamp);
						if (timeDataBits != null) {
							signSealInfo.setTimeData(timeDataBits.getBytes());
						}
					}

					signSealInfo.setSignData(signData);
					signSealInfo.setSignDate(signDate);
					signSealInfo.setCert(certData);
				} else {
					// This layout has no certificate type, so the certificate list sits at index 2
					// and the three times at 3 to 5 as UTC times, which getAdjustedDate expands to
					// four-digit years.
					date = ((ASN1UTCTime) property.getObjectAt(3)).getAdjustedDate();
					String createDate = KGDateUtils.date(date);
					signSealInfo.setCreateDate(createDate);

					date = ((ASN1UTCTime) property.getObjectAt(4)).getAdjustedDate();
					String validStart = KGDateUtils.date(date);
					signSealInfo.setValidStart(validStart);

					date = ((ASN1UTCTime) property.getObjectAt(5)).getAdjustedDate();
					String validEnd = KGDateUtils.date(date);
					signSealInfo.setValidEnd(validEnd);
					
					DLSequence certseq = (DLSequence) property.getObjectAt(2);
					signSealInfo.setCertList(certseq);
					
					DERBitString signDataBits = (DERBitString) sequence.getObjectAt(1);
					signData = signDataBits.getBytes();
					DERBitString signtime = (DERBitString) toSign.getObjectAt(2);
					// Here the signing time is stored as a bit string of its text, which is turned
					// into a String with the platform charset.
					signDate = new String(signtime.getBytes());
					// The signer certificate sits in the signed data at index 5, not in the outer
					// sequence.
					DEROctetString certDataOctets = (DEROctetString) toSign.getObjectAt(5);
					certData = certDataOctets.getOctets();
					
					signSealInfo.setSignData(signData);
					signSealInfo.setSignDate(signDate);
					signSealInfo.setCert(certData);
					
				}

			} catch (ParseException e1) {
				throw new RuntimeException(e1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return signSealInfo;
		}
		
		/**
		 * Parses the fifth outer element's bytes as ASN.1 and follows a fixed path of sequences
		 * and implicitly tagged objects down to an octet string. It parses that string again and
		 * returns the text of the GeneralizedTime at index 4; an IOException leaves the empty
		 * string.
		 */
		public static String getTimeStamp(ASN1Sequence sequence) {
			DERBitString timeseq = (DERBitString) sequence.getObjectAt(4);
			// 时间戳
			byte[] data = timeseq.getBytes();
			ASN1Sequence sequencetime = null;
			ASN1InputStream asn1In = null;
			DERTaggedObject taggedObject = null;
			String timestamp = "";
			try {
				asn1In = new ASN1InputStream(data);
				sequencetime = (ASN1Sequence) asn1In.readObject();
				sequencetime = (ASN1Sequence) sequencetime.getObjectAt(1);
				taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
				// false means implicit tagging, so the tagged object's content is read as the
				// sequence itself.
				sequencetime = ASN1Sequence.getInstance(taggedObject, false);
				sequencetime = (ASN1Sequence) sequencetime.getObjectAt(0);
				sequencetime = (ASN1Sequence) sequencetime.getObjectAt(2);
				taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
				ASN1OctetString oct = ASN1OctetString.getInstance(taggedObject, false);
				data = oct.getOctets();
				asn1In = new ASN1InputStream(data);
				sequencetime = (ASN1Sequence) asn1In.readObject();
				ASN1GeneralizedTime time = (ASN1GeneralizedTime) sequencetime.getObjectAt(4);
				timestamp = time.getTimeString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return timestamp;
		}
}
