/*
 * Scans every page of a PDF for annotations of subtype prepareStamp and Base64-decodes their
 * AnnotExtParam strings as UTF-8. It collects each string whose first field has the value "true",
 * and records the others only as a single "NoQFZ" marker.
 */
package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 解析PDF的注解元素，获取以prepareStamp形式存在(即公章签章时预签章的元素)的参数信息(对应AnnotExtParam属性)，返回带二维码的参数集.
 *
 */
public class AnalysisStamperParam {

	private String filename;

	/**
	 * This list is rebuilt on each Analysis call.
	 */
	private List<String> stampParamList;

	public AnalysisStamperParam(String filename) {
		super();
		this.filename = filename;
	}

	/**
	 * 返回 list集合: 带二维码的参数信息，
	 * 存在不带二维码的预签章时另含字串符   "NoQFZ"
	 * @throws IOException 
	 */
	public List<String> Analysis() throws IOException {

		PdfReader pdfReader = new PdfReader(filename);

		int num = pdfReader.getNumberOfPages();
		stampParamList = new ArrayList<String>();
		for (int j = 0; j < num; j++) {
			PdfDictionary page = pdfReader.getPageN(j + 1);
			PdfArray annots = page.getAsArray(PdfName.ANNOTS);
			if (annots == null) continue;
			for (int i = 0; i < annots.size(); i++) {
				PdfDictionary annot = annots.getAsDict(i);
				PdfName subType = annot != null ? annot.getAsName(PdfName.SUBTYPE) : null;
				// Array entries that are not dictionaries, or that lack a subtype, are skipped.
				if (annot != null && subType != null && subType.compareTo(new PdfName("prepareStamp")) == 0) {
					PdfString pdfString = annot.getAsString(new PdfName("AnnotExtParam"));
					if (pdfString != null) {
						KGBase64 base64 = new KGBase64();
						String decodeExtParam = new String(base64.decode(pdfString.toString()), "UTF-8");
						String isQfz = getIsQfz(decodeExtParam);
						if (isQfz.equals("true")) {
							this.stampParamList.add(decodeExtParam);
						} else {
							//如果没有二维码 
							if (stampParamList.indexOf("NoQFZ") < 0) stampParamList.add("NoQFZ");
						}
					}
				}
			}
		}
		pdfReader.close();
		return this.stampParamList;
	}

	public String getIsQfz(String extParam) {
		String[] split = extParam.split(";");

		// Takes the text after the first colon of the first ';' field; for example, "a:true;b:1"
		// gives "true". A first field without a colon throws ArrayIndexOutOfBoundsException.
		return split[0].split(":")[1];
	}

}
