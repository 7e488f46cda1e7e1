/*
 * Crops a rectangle out of an encoded image and re-encodes it in the format given to the
 * constructor. cut maps the format name, decodes the bytes with ImageIO, and copies the region
 * into a standalone raster that keeps the source color model. When the target is JPEG or BMP it
 * flattens any alpha onto white, then writes the result. The bytes are decoded again on every
 * call, and an unsupported format only fails once cut runs.
 */
package com.almetix.img;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片切割：从图片中截取一块，按原图片格式（GIF、JPG、PNG、BMP）输出
 */
public class CutImage {

	private byte[] data;

	private String format;

	/**
	 * @param data 图片字节数组
	 * @param format 图片格式：GIF、JPG、PNG、BMP
	 */
	public CutImage(byte[] data, String format) {
		this.data = data;
		this.format = format;
	}

	/**
	 * 描述：截取图片
	 * @param x 左上角x（像素）
	 * @param y 左上角y（像素）
	 * @param width 宽（像素）
	 * @param height 高（像素）
	 * @return 截取部分的图片字节数组，格式与原图相同
	 * @throws IOException
	 */
	public byte[] cut(int x, int y, int width, int height) throws IOException {
		// The format is mapped before decoding, so an unsupported name throws
		// IllegalArgumentException without reading the image.
		String formatName = getFormatName(format);
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
		if (src == null) {
			throw new IOException("图片解析出错，不支持该图片！");
		}
		// copy the region into an image of its own, so the writer sees no parent raster
		ColorModel cm = src.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
		// getSubimage throws when the rectangle runs outside the source; for example
		// cut(10,10,50,50) on a 40 by 40 image fails here. copyData fills the new raster,
		// detaching the crop from the source.
		src.getSubimage(x, y, width, height).copyData(raster);
		BufferedImage part = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);

		// For example a PNG with alpha cut as "JPG" is drawn over a white background into
		// TYPE_INT_RGB, which has no alpha channel.
		if (("jpeg".equals(formatName) || "bmp".equals(formatName)) && cm.hasAlpha()) {
			//JPG、BMP不支持透明，透明部分填白色
			BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.drawImage(part, 0, 0, null);
			g.dispose();
			part = rgb;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A false result means no ImageIO writer took this image for the format name, and it is
		// reported as an IOException.
		if (!ImageIO.write(part, formatName, out)) {
			throw new IOException("图片写出错误，格式：" + format);
		}
		return out.toByteArray();
	}

	/**
	 * Matching ignores case, and both "JPG" and "JPEG" map to the ImageIO name "jpeg".
	 */
	private static String getFormatName(String format) {
		if ("GIF".equalsIgnoreCase(format)) {
			return "gif";
		} else if ("JPG".equalsIgnoreCase(format) || "JPEG".equalsIgnoreCase(format)) {
			return "jpeg";
		} else if ("PNG".equalsIgnoreCase(format)) {
			return "png";
		} else if ("BMP".equalsIgnoreCase(format)) {
			return "bmp";
		}
		throw new IllegalArgumentException("不支持除GIF,JPG,PNG,BMP以外的图片！");
	}
}
