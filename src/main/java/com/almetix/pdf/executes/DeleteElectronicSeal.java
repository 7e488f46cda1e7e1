/*
 * Per-page operation that scans the page's Annots array and removes each entry whose Subtype name
 * equals KGSeal. Pages without annotations are left alone, and the stamper is told about the
 * change only when something was removed.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * 删除电子印章：删除页面中Subtype为KGSeal的注释
 */
public class DeleteElectronicSeal extends KGExecute {

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if (annots == null) {
			return;
		}
		boolean remove = false;
		// Walking backwards keeps the indexes of entries not yet visited valid after each remove.
		for (int i = annots.size() - 1; i >= 0; i--) {
			// getAsDict returns null for an entry that is not a dictionary, and such entries are
			// skipped.
			PdfDictionary annot = annots.getAsDict(i);
			if (annot != null && KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {
				annots.remove(i);//删除这条数据
				remove = true;
			}
		}
		// In append mode only objects marked as used are written out again, so both the array and
		// the page must be marked for the removal to show in the output.
		if (remove) {
			pdfStamper.markUsed(annots);
			pdfStamper.markUsed(page);
		}
	}

}
