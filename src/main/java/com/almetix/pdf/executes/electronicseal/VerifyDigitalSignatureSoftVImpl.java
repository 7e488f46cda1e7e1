/*
 * Verifies the signature on a PDF electronic seal annotation, throwing
 * KGElecDigitalSigVerifyException at the first failed check and otherwise returning true. verify
 * decodes the Base64 signature data and the certificate, reads the certificate's key algorithm and
 * validity window, then picks a path from the key type and the annotation's ESType: PKCS#7 with
 * RSA, a GB or GMV4 seal structure checked with SM2 and SM3, or a bare SM2 signature over the
 * given digest. The validity window lives in two fields that getAlgorithm writes and cerValid
 * reads, so getAlgorithm must run first, and each verify call overwrites them.
 */
package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGElecDigitalSigVerifyException;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.kgcore.gm.SM2;
import com.almetix.pdf.signinter.TimeStampValidInter;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.Asn1Utils;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 验证电子签章的完整性. 验证电子签章sig_data的完整性
 */
@SuppressWarnings("all")
public class VerifyDigitalSignatureSoftVImpl implements PdfElectronicSealDetails.PdfElecDigitalSigVerify {
	static {
        // Runs once per class load and registers the provider for the whole process; a second
        // registration under the same name is ignored by Security.addProvider.
        Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * Holds the certificate's start time as text, set by getAlgorithm; cerValid compares only its
	 * first 14 characters.
	 */
	private String certstartDate;
	private String certendDate;
	private TimeStampValidInter timeStampValidInter;
	private int errorCode = 0;
	
	public String getCertstartDate() {
		return certstartDate;
	}

	public void setCertstartDate(String certstartDate) {
		this.certstartDate = certstartDate;
	}

	public String getCertendDate() {
		return certendDate;
	}

	public void setCertendDate(String certendDate) {
		this.certendDate = certendDate;
	}
	
	public TimeStampValidInter getTimeStampValidInter() {
		return timeStampValidInter;
	}

	public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
		this.timeStampValidInter = timeStampValidInter;
	}
	
	/**
	 * Reports failure only by throwing, never by returning false; certificate and IO errors are
	 * wrapped in RuntimeException, and a null annot fails on the ESType lookup.
	 */
	public boolean verify(byte[] sigData,byte[] newDigest,byte[] cert,PdfDictionary annot){
		try {
			KGBase64 base64 = new KGBase64();
			//此处需要异常处理
			String sigDataBase64= new String(sigData);
			byte[] sigDataBytes = base64.decode(sigDataBase64);
			cert = dealCertData(cert);
			// Besides naming the key algorithm, this call records the certificate's validity
			// window that cerValid relies on later.
			String sigName = getAlgorithm(cert);
			VerifySealUtil verifySealUtil = new VerifySealUtil();
			// The PKCS#7 path is taken only for an RSA key on an annotation without ESType; an RSA
			// key with another ESType falls to the later branches.
			if(sigName.equals("RSA")&&annot.getAsString(new PdfName("ESType"))==null){
				PdfPKCS7 pdfPKCS7 = new PdfPKCS7(base64.decode(sigDataBase64),new PdfName("KG"), "KGBC");
		        // The value read from the PKCS#7 here is checked against newDigest with the
		        // certificate and the digest algorithm named in the same structure.
		        byte[] extSignature = pdfPKCS7.getDigest();
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate oCert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
				if (!KGSignature.verify(oCert, extSignature, newDigest,pdfPKCS7.getDigestAlgorithm())) {
		        	throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败！");
		        }
			}
			else if(annot.getAsString(new PdfName("ESType"))!=null&&"GB".equals(annot.getAsString(new PdfName("ESType")).toString())){//旧签章
				ASN1Sequence sequence = DERSequence.getInstance(sigDataBytes);
				SignSealInfo signSealInfo = AnalyticalSealUtil.sealinfo(sequence);
				byte[] signbyte = signSealInfo.getSignData();
				byte[] tosigndata = signSealInfo.getTosignData();
				byte[] hash = signSealInfo.getHash();
				String signdate = signSealInfo.getSignDate();
				String esid = signSealInfo.getEsId();
				verifySealUtil.setVersion(Integer.valueOf(signSealInfo.getHeaderVer()));
				verifySealUtil.setSealinfo(signSealInfo);	
				// Any signature that is not already 64 bytes is passed to the ASN.1 converter
				// before SM2 verification.
				if (signbyte.length != 64) 
					signbyte=sigDataAns1To64bit(signbyte);

				// Checks run in a fixed order: structure, SM2 signature over the seal's
				// to-be-signed data, document hash, certificate membership, then signing time.
				if (!verifySealUtil.asn1Complete(sequence)) 
					throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
				if (!sm2Verify(tosigndata,cert, signbyte)) 
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
				// The seal stores an SM3 hash of the digest bytes, so newDigest must be the same
				// bytes that were hashed at signing time or this comparison fails.
				byte[] newSM3Hash=SM3Utils.sm3Digest(newDigest);
				if (!Arrays.equals(hash,newSM3Hash)) {
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
				}
				if (!certMatchValid(signSealInfo.getCertType(), signSealInfo.getCert(),signSealInfo.getCertList())) {
					throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败,签章者证书与电子印章不匹配！");
				}
				// Uses the validity window recorded by getAlgorithm at the start of verify.
				if (!cerValid(signdate, esid)) {
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
				}
			}
			else if(annot.getAsString(new PdfName("ESType"))!=null&&"GMV4".equals(annot.getAsString(new PdfName("ESType")).toString())){//国密V4
				ASN1Sequence sequence = DERSequence.getInstance(sigDataBytes);
				SignSealInfo signSealInfo = AnalyticalSealUtil.sealinfo(sequence);
				byte[] signbyte = signSealInfo.getSignData();
				byte[] tosigndata = signSealInfo.getTosignData();
				byte[] hash = signSealInfo.getHash();
				String signdate = signSealInfo.getSignDate();
				String esid = signSealInfo.getEsId();
				verifySealUtil.setVersion(Integer.valueOf(signSealInfo.getHeaderVer()));
				verifySealUtil.setSealinfo(signSealInfo);
				// Same checks as the GB branch, followed by an optional time stamp check.
				if (signbyte.length != 64) 
					signbyte=sigDataAns1To64bit(signbyte);
		
				if (!verifySealUtil.asn1Complete(sequence)) 
					throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
				if (!sm2Verify(tosigndata,cert, signbyte)) 
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
				byte[] newSM3Hash=SM3Utils.sm3Digest(newDigest);
				if (!Arrays.equals(hash,newSM3Hash)) {
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
				}
				if (!certMatchValid(signSealInfo.getCertType(), signSealInfo.getCert(),signSealInfo.getCertList())) {
					throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败,签章者证书与电子印章不匹配！");
				}
				if (!cerValid(signdate, esid)) {
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
				}
				String timestamp = signSealInfo.getTimeStamp();
				byte[] bresp = signSealInfo.getTimeData();
				// The seal's signature bytes are read again here, so the time stamp is checked
				// against the stored signature, not the 64-byte converted copy.
				byte[] sign =signSealInfo.getSignData();
				// The time stamp check is skipped when no validator has been set or the seal holds
				// no time stamp data.
				if (timeStampValidInter != null) {
					if (bresp != null) 
						if(!timeStampValidInter.valid(bresp, sign)||!validsigndate(timestamp,signdate, esid))
							throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证时间戳失败！");
				}
			}
			else{
				//sigData长度不为64时: ASN.1格式则转换为64字节, 否则先拆解签名数据
				if (sigDataBytes.length != 64 ) {
					// 0x30 is the DER SEQUENCE tag, so a leading 0x30 is read as an ASN.1
					// signature; other data is first split apart from its Base64 text.
					if(base64.decode(sigDataBase64)[0]==0x30)
						sigDataBytes=sigDataAns1To64bit(sigDataBytes);
					else
						sigDataBytes=DisposeSigndataToClient.dismantleSigndata(sigDataBase64.getBytes());
					// Whatever the split yields is converted once more when it is still not 64
					// bytes.
					if (sigDataBytes.length != 64 )
						sigDataBytes=sigDataAns1To64bit(sigDataBytes);
				}
				if (!sm2Verify(newDigest,cert, sigDataBytes)) 
					throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
			}
			return true;
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Uses the certificate's raw 64-byte public key, so cert must already be DER bytes as returned
	 * by dealCertData.
	 */
	private boolean sm2Verify(byte[] msg, byte[] cert,byte[] signedData) throws IOException
	{	
		TBSCertificateStructure tbsCert = getTbsCert(cert);
		byte[] pk = getPubkey(tbsCert);
		SM2 sm2 = new SM2(true);
		return sm2.Verify(msg, signedData, pk);
	}
	

	public byte[] dealCertData(byte[] cert) {
		KGBase64 base64 = new KGBase64();
		String certBase64 = new String(cert);
		// Removing CRLF before LF keeps no stray carriage returns from Windows line endings.
		certBase64 = certBase64.replaceAll("\r\n", "");
		certBase64 = certBase64.replaceAll("\n", "");
		// For PEM input only the text between the header and footer is kept; without a header the
		// whole string is decoded as Base64.
		if(certBase64.indexOf("-----BEGIN CERTIFICATE-----") != -1){
			int bidx = "-----BEGIN CERTIFICATE-----".length();
			int eidx = certBase64.indexOf("-----END CERTIFICATE-----");
			certBase64 = certBase64.substring(bidx, eidx);
		}
		return base64.decode(certBase64);
	}	
	
	/**
	 * Skips the first byte of the public key bit string, the point format prefix, and copies the
	 * next 64 bytes; a shorter key throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] getPubkey(TBSCertificateStructure tbsCert) {
		SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();
		byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
		byte[] pk = new byte[64];
		System.arraycopy(pubkey, 1, pk, 0, 64);
		return pk;
	}

	public static TBSCertificateStructure getTbsCert(byte[] cert)throws IOException {
	// Element 0 of a certificate SEQUENCE is its TBSCertificate.
	ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
	  return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
	}


	private static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		return Asn1Utils.sigDataAns1To64bit(signData);
	}
	public boolean cerValid(String signdate,String esid) {
		String certSta = this.getCertstartDate(); //证书开始时间
		String certend = this.getCertendDate();//证书结束时间
		
		// Only the first 14 digits of each time are compared as numbers; since the fields run from
		// most to least significant, numeric order matches time order, and the range is inclusive
		// at both ends.
		signdate = signdate.substring(0, 14);
        long	signDate = Long.parseLong(signdate);
		long startDate = Long.parseLong(certSta.substring(0, 14));
		long endDate = Long.parseLong(certend.substring(0, 14));
		if ((startDate<=signDate)&&(endDate>=signDate)){
			return true;
		}else{
			return false;
		}
	
	}
	
	public String getAlgorithm(byte[] cert) throws IOException {
		ASN1Sequence seq = (ASN1Sequence)ASN1Primitive.fromByteArray(cert);
		Certificate certificate = Certificate.getInstance(seq);
		setCertstartDate(certificate.getStartDate().getTime());
		setCertendDate(certificate.getEndDate().getTime());
		String algorithm=certificate.getSignatureAlgorithm().getAlgorithm().toString();
		String algName=DigestAlgorithms.getDigest(algorithm);
		// When the lookup returns the OID unchanged, no digest name is known and SM3 is assumed.
		if(algName.equals(algorithm)){
			algName="SM3";
		}
		String oid = certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString();
		
	
		String sigName = null;
		// An rsaEncryption key maps to RSA and any id-ecPublicKey key is taken as SM2; other key
		// types throw.
		if("1.2.840.113549.1.1.1".equals(oid)){
			sigName = "RSA";
		}else if("1.2.840.10045.2.1".equals(oid)){
			sigName = "SM2";
		}else{
			throw new RuntimeException("目前不支持签名算法oid："+oid);
		}
		return sigName;
	}


	public boolean validsigndate(String time, String signdate, String esid) {
		int num=esid.length();
		String signtime=signdate.substring(0, 14);
		String timestamp=time.substring(0,14);
		// When the seal id has 14 characters, the signing time is first moved back 8 hours through
		// KGDateUtils before comparing.
		if(num==14){
			signtime = KGDateUtils.getDate(signdate.substring(0, 14));
			signtime = KGDateUtils.dealHour(signtime, "sub", 8);
			signtime = KGDateUtils.toTimeStamp(signtime);
		}
		Long newtimestamp = Long.parseLong(timestamp);
		Long newsigntime = Long.parseLong(signtime);
		// Passes when the signing time is not later than the time stamp time.
		if (newsigntime<=newtimestamp) {
			return true;
		}else{
			return false;
		}

	}


	public boolean certMatchValid(String certtype, byte[] cert,
			DLSequence sequence) {
		int num=sequence.size();//取出证书链个数
		boolean flag=false;
		// Only certificate type "1" is compared; any other type, or an empty list, returns false.
		if (certtype.equals("1")) {
			byte[] listedCert=null;
			for (int i = 0; i < num; i++) {
				listedCert=((DEROctetString)sequence.getObjectAt(i)).getOctets();
				// Matches when the signer certificate equals, byte for byte, any certificate in
				// the list, returning at the first hit.
				flag=Arrays.equals(cert, listedCert);
				if (flag) {
					return flag;
				}
			}
			
		}
		return flag;
	}
}
