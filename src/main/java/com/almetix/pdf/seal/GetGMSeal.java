/*
 * Reads a GM (SKF) seal through KGElectronicSeal and flattens the returned SealInformation into a
 * JSONObject. The two constructors differ only in whether the seal is chosen by signName or by an
 * int index; getSeal can then be called repeatedly on the same kgElectronicSeal.
 */
package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;

/**
 * 国密SKF获取印章
 */
public class GetGMSeal implements GetSealInter{
	private KGElectronicSeal kgElectronicSeal;

	public GetGMSeal(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
		kgElectronicSeal = new KGElectronicSeal(url, type, keySN, password, signName);
	}

	public GetGMSeal(String url, KGServerTypeEnum type, String keySN, String password, int index) {
		kgElectronicSeal = new KGElectronicSeal(url, type, keySN, password, index);
	}

	@Override
	public JSONObject getSeal() throws IOException {
		JSONObject sealObject = new JSONObject();
		// The seal type is set to GM on every call, just before getSeal, so the shared
		// kgElectronicSeal fetches with that type.
		kgElectronicSeal.setSealType(KGSealTypeEnum.GM);
		SealInformation sealInformation = kgElectronicSeal.getSeal();
		
		// These keys (keySn, userName, unitName, signSN, signName, sealData) are the field names
		// callers read back; userName, unitName and signName come from the image-side getters of
		// SealInformation.
		sealObject.put("keySn", sealInformation.getKeySN());
		sealObject.put("userName", sealInformation.getImgUserName());

		sealObject.put("unitName", sealInformation.getImgUnitName());
		sealObject.put("signSN", sealInformation.getSignSN());
		sealObject.put("signName", sealInformation.getImgSignName());
		sealObject.put("sealData", sealInformation.getSealData());
		return sealObject;
	}
}
