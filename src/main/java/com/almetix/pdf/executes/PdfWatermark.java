package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.pdf.PdfContentByte;
import com.KGitextpdf.text.pdf.PdfGState;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * 图片水印：在执行的每一页的内容之上绘制图片
 */
public class PdfWatermark extends KGExecute {

	private Image image;
	private float x;
	private float y;
	private int rotation;
	private boolean imageTransparent;
	private float fillOpacity = 1f;

	/**
	 * 描述：水印图片，按其缩放后的大小绘制
	 * @param image
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * 描述：水印左下角的位置
	 * @param x
	 * @param y
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * 描述：旋转角度（度，逆时针）
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * 描述：图片以正片叠底方式绘制，图片中的白色不遮盖页面内容
	 */
	public void setImageTransparent() {
		this.imageTransparent = true;
	}

	/**
	 * 描述：前景不透明度，0（全透明）到1（不透明）
	 * @param fillOpacity
	 */
	public void setFillOpacity(float fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		if (image == null) {
			return;
		}
		PdfContentByte over = pdfStamper.getOverContent(pagen);
		over.saveState();
		PdfGState gstate = new PdfGState();
		if (imageTransparent) {
			gstate.setBlendMode(PdfGState.BM_MULTIPLY);  //透明
		}
		gstate.setFillOpacity(fillOpacity);
		over.setGState(gstate);
		image.setRotationDegrees(rotation);
		image.setAbsolutePosition(x, y);
		over.addImage(image);
		over.restoreState();
	}

}
