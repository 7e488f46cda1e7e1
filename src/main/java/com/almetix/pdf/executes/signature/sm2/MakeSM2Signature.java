/*
 * Signs a PDF with an SM2 electronic seal. It checks the seal and signer certificate, reserves a
 * hex /Contents gap, hashes the bytes outside that gap, wraps the hash in a seal signature
 * structure and writes the result into the gap. The seal version picks the structure. Version 4
 * uses SesSignature with a four-digit-year time. Other versions use GMSesSignature with a
 * two-digit-year time and the signer certificate inside the signed data. A key-based signer
 * receives the data to sign and the placeholder position, the remote GB signer is handled
 * separately, and any other ExternalSignature signs the encoded data.
 */
package com.almetix.pdf.executes.signature.sm2;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfDate;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfLiteral;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfSignature;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfString;
import com.KGitextpdf.text.pdf.security.CrlClient;
import com.KGitextpdf.text.pdf.security.ExternalDigest;
import com.KGitextpdf.text.pdf.security.ExternalSignature;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.KGitextpdf.text.pdf.security.OcspClient;
import com.KGitextpdf.text.pdf.security.TSAClient;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.DigitalSignatureByKeySM2;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureSM2;
import com.almetix.pdf.utils.VerifyCertUtils;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

public class MakeSM2Signature {

	/**
	 * 签名
	 */
	@SuppressWarnings({ "deprecation", "resource" })
	public static void signDetached(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature, byte[] seal, Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize, MakeSignature.CryptoStandard sigtype) throws IOException, DocumentException, GeneralSecurityException {
		MakeSM2Signature makeSM2Signature = new MakeSM2Signature();

		// This runs before anything is written, so a bad seal or certificate stops signing with
		// the document untouched; the returned info supplies the seal version used below.
		SealGM sealInfo = makeSM2Signature.verifyBeforeSign(chain, seal);
		if (estimatedSize == 0) {
			// When no size is given, the room is the seal length plus 8192; for example, a
			// 3000-byte seal gives 11192 bytes.
			estimatedSize = seal.length + 8192;
		}

		PdfSignature dic = new PdfSignature(new PdfName("GM.PkiLite"), new PdfName("GM.sm2seal")); //替换SubFilter
		dic.setReason(sap.getReason());
		dic.setLocation(sap.getLocation());
		dic.setContact(sap.getContact());
		dic.setDate(new PdfDate(sap.getSignDateNullSafe()));
		sap.setCryptoDictionary(dic);

		HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		// Each byte takes two hex digits, plus two angle brackets, so 11192 bytes reserve 22386
		// characters.
		exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));

		// preClose fixes the layout and the /Contents gap; the range stream and the placeholder
		// position exist only after this call.
		sap.preClose(exc);

		String hashAlgorithm = externalSignature.getHashAlgorithm();
		InputStream data = sap.getRangeStream();
		byte hash[] = KGDigest.digest(data, hashAlgorithm);

		// The buffer is zero-filled at exactly estimatedSize, so the hex string fills the reserved
		// gap for any shorter signature.
		byte[] paddedSig = new byte[estimatedSize];
		byte[] encodedSig = null;
		Date time = Calendar.getInstance().getTime();
		int version = sealInfo.getVersion();

		if (externalSignature instanceof DigitalSignatureByKeySM2) {
			DigitalSignatureByKeySM2 digitalSignatureByKeySM2 = (DigitalSignatureByKeySM2) externalSignature;
			// 构建待签名数据
			DERSequence toSignSeq = null;
			if (version == 4) {
				String date = KGDateUtils.format2GMTTime(time, "yyyyMMddHHmmss");
				date = date + "Z";
				toSignSeq = SesSignature.getToSignData(seal, date, hash, "hash");
			} else {

				String date = KGDateUtils.format2GMTTime(time, "yyMMddHHmmss");
				date = date + "Z";
				toSignSeq = GMSesSignature.getGMToSignData(seal, date, hash, "hash", chain[0].getEncoded());
			}
			// The key signer gets the encoded data, the seal version and the byte position of
			// /Contents; paddedSig stays all zeros here and the size check below is not reached.
			digitalSignatureByKeySM2.sign(toSignSeq.getEncoded());
			digitalSignatureByKeySM2.setSealVersion(version);
			digitalSignatureByKeySM2.setContentsPostion(((PdfLiteral) dic.get(PdfName.CONTENTS)).getPosition());
		} else

		{

			if (version == 4) {
				String date = KGDateUtils.format2GMTTime(time, "yyyyMMddHHmmss");
				date = date + "Z";
				if (externalSignature instanceof DigitalSignatureByGB) {
					DigitalSignatureByGB digitalSignatureByGB = (DigitalSignatureByGB) externalSignature;
					// "0" replaces the default "1" sent to the service, and the raw hash is what
					// gets signed.
					digitalSignatureByGB.setDoSm3("0");
					byte[] sign = digitalSignatureByGB.sign(hash);

					// The chain argument is replaced with the certificate the service returned
					// during sign, and that certificate is then checked against the seal.
					chain = digitalSignatureByGB.getCertificate();
					VerifyCertUtils.verifySignCert(sealInfo, chain);

					KGBase64 base64 = new KGBase64();
					// sign returns Base64 text as UTF-8 bytes, so the bytes are turned back into
					// text and decoded to the DER signature.
					String encodeSignature = new String(sign, "UTF-8");

					encodedSig = base64.decode(encodeSignature);

				} else {
					DERSequence toSignSeq = SesSignature.getToSignData(seal, date, hash, "hash");

					byte[] sign = externalSignature.sign(toSignSeq.getEncoded());
					encodedSig = SesSignature.getSesSignature(toSignSeq, chain[0].getEncoded(), sign, null).getEncoded();
				}
			} else {
				String date = KGDateUtils.format2GMTTime(time, "yyMMddHHmmss");
				date = date + "Z";

				DERSequence toSignSeq = GMSesSignature.getGMToSignData(seal, date, hash, "hash", chain[0].getEncoded());

				byte[] sign = externalSignature.sign(toSignSeq.getEncoded());

				encodedSig = GMSesSignature.getGMSesSignature(toSignSeq, sign).getEncoded();

			}

			// Signing fails rather than truncating; for example, a 12000-byte signature with 11192
			// bytes reserved throws.
			if (estimatedSize < encodedSig.length) throw new IOException("Not enough space");

			System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

			if (externalSignature instanceof DigitalSignatureSM2) {
				((DigitalSignatureSM2) externalSignature).setSesSignature(encodedSig);
			}

			if (externalSignature instanceof DigitalSignatureByGB) {
				((DigitalSignatureByGB) externalSignature).setSesSignature(encodedSig);
			}
		}

		PdfDictionary dic2 = new PdfDictionary();
		dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
		// close writes the hex string into the gap sized by preClose and finishes the output.
		sap.close(dic2);
	}

	/**
	 * 给pdf签名前的验证
	 */
	private SealGM verifyBeforeSign(Certificate[] chain, byte[] seal) throws IOException, CertificateEncodingException {
		// 签章验证
		SealGM sealInfo = SealUtil.getSealInfo(seal);

		// 1、验证印章完整性
		VerifySealUtil verifySealUtil = new VerifySealUtil();
		// The seal must parse as an ASN.1 sequence for the structure check; the signer certificate
		// check runs only when a chain is given.
		ASN1Sequence sequence = DERSequence.getInstance(seal);

		verifySealUtil.asn1SealComplete(sequence);

		// 验证印章
		verifySealUtil.verifySeal(seal);

		// 证书不为空时，再验证签署者证书
		if (chain != null) {
			// 2,验证签署者证书的合法性，制度及扩展项的一致性
			VerifyCertUtils.verifySignCert(sealInfo, chain);
		}
		return sealInfo;
	}
}
