/*
 * Builds a signature whose seal image and signer identity come from a KGElectronicSeal. The seal
 * is opened either from a key path with a seal number and password, or from a server URL with a
 * key serial and a seal name or index. When no image or seal map is set yet, before() fetches the
 * seal, sizes its image and stores its sign serial. It then turns the seal data into the property
 * bytes through kgProperty and fills the log entity if one exists. addText2Img runs at the end of
 * every before() call.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.utils.KGPropertyUtils;

import java.io.IOException;

public class PdfSignature4KG extends PdfSignature {
	/**
	 * Override size in pixels; 0 means unset, and it is used only when both width and height are
	 * nonzero.
	 */
	private float resetImageWidth;
	private float resetImageHeight;
	/**
	 * Filled by before() from the fetched seal, so it stays null until a seal has been fetched.
	 */
	private String signSN;

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public PdfSignature4KG(String keyPath, int sealNumb, String sealPwd) {
		kgElectronicSeal = new KGElectronicSeal(keyPath, sealNumb, sealPwd);
	}

	public PdfSignature4KG(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
		kgElectronicSeal = new KGElectronicSeal(url, type, keySN, password, signName);
	}

	public PdfSignature4KG(String url, KGServerTypeEnum type, String keySN, String password, int index) {
		kgElectronicSeal = new KGElectronicSeal(url, type, keySN, password, index);
	}

	@Override
	public void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		// A caller-supplied image or seal map skips the seal lookup entirely, so the seal is not
		// queried and no properties or log fields are set here.
		if (this.getImage() == null && this.getQfzSealMap() == null) {
			SealInformation sealInformation = kgElectronicSeal.getSeal();
			// The seal size is converted by cm2px(); for example, a width of 4.0 becomes 4.0 *
			// cm2px() pixels.
			float width = Float.valueOf(sealInformation.getImgWidth())*cm2px();
			float height = Float.valueOf(sealInformation.getImgHeight())*cm2px();
			// Drops the first character of the extension, so ".png" gives "png"; an empty
			// extension would throw StringIndexOutOfBoundsException.
			String imgExt = sealInformation.getImgFileExt().substring(1);
			// Setting only one override dimension has no effect; the seal's own size is kept.
			if(this.resetImageWidth!=0 && this.resetImageHeight!=0) {
				width = this.resetImageWidth;
				height = this.resetImageHeight;
			}
			// The int casts truncate, so 113.9 becomes 113.
			this.setImage(sealInformation.getImgValue(), imgExt, (int) width, (int) height);
			this.setSignSN(sealInformation.getSignSN());
			// Signature type "0" is the simple type listed in the kgProperty documentation.
			this.kgProperty(pdfReader, sealInformation.getKeySN(), sealInformation.getImgUserName(), sealInformation.getImgUnitName(), sealInformation.getSignSN(), sealInformation.getImgSignName(), "0", "", "127.0.0.1");
			if (logEntity != null) {
				logEntity.setLogType("00");
				logEntity.setLogSort("13");
				logEntity.setKeySN(sealInformation.getKeySN());
				logEntity.setSignSN(sealInformation.getSignSN());
			}
		}
		// Runs whether or not the seal branch above was taken.
		addText2Img();
	}

	/**
	 * 设置图片宽高(对KGPdf,可不设置)
	 * @param resetImageWidth
	 * @param resetImageHeight
	 */
	public void resetImageSize(float resetImageWidth,float resetImageHeight) {
		// Takes effect only if called before before() fetches the seal.
		this.resetImageWidth = resetImageWidth;
		this.resetImageHeight = resetImageHeight;
	}
	/**
	 * 添加KGPDF权限。
	 *
	 * @param keySN            UKey编号
	 * @param userName         用户名称
	 * @param unitName         单位名称
	 * @param signSN           签章编号
	 * @param signName         签章名称
	 * @param signatureType    签名类型 0:简易签名 1:防抵赖签名
	 * @param mac              硬件特征信息
	 * @param ip               IP地址信息
	 */
	public void kgProperty(PdfReader pdfReader, String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip) {
		// The scan-related fields are passed as null.
		kgProperty(pdfReader, keySN, userName, unitName, signSN, signName, signatureType, mac, ip, null,null,null);
	}

	/**
	 * 添加KGPDF权限。
	 *
	 * @param keySN            UKey编号
	 * @param userName         用户名称
	 * @param unitName         单位名称
	 * @param signSN           签章编号
	 * @param signName         签章名称
	 * @param signatureType    签名类型 0:简易签名 1:防抵赖签名
	 * @param mac              硬件特征信息
	 * @param ip               IP地址信息
	 * @param scanStamp        印章防伪信息。
	 * @param scanUserId       扫码人员ID。
	 * @param scanUserName     扫码人员名称。
	 */
	public void kgProperty(PdfReader pdfReader, String keySN, String userName, String unitName, String signSN, String signName, String signatureType, String mac, String ip, String scanStamp, String scanUserId, String scanUserName) {
		String kgProperty = KGPropertyUtils.getKGProperty(pdfReader, keySN, userName, unitName, signSN, signName, signatureType, mac, ip, scanStamp, scanUserId, scanUserName);
		// getBytes() uses the platform default charset.
		this.setKGProperty(kgProperty.getBytes());
	}

}
