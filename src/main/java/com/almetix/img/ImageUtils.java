/*
 * Decodes a PDF image XObject into a BufferedImage, recolors its pixels and re-encodes the result
 * as PNG. decode reads DCTDecode streams as JPEG and other streams as 8-bit DeviceGray, DeviceRGB
 * or Indexed samples. It then decodes any SMask stream with the same method and merges it as
 * alpha. getGrayImage and getImage rewrite each ARGB pixel in place, keeping its alpha byte, using
 * getPixels and toPng. Bit depths other than 8 and other color spaces throw IOException.
 */
package com.almetix.img;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * PDF图片对象（Image XObject）转灰色图片
 */
public class ImageUtils {

	/** r比g、b都大出这么多的像素算作红色 */
	private static final int RED_DIFF = 60;

	/** r、g、b都不小于它的像素算作白色 */
	private static final int WHITE_MIN = 230;

	/**
	 * 描述：页面图片转灰色，红色像素转为指定颜色
	 * @param stream 图片对象
	 * @param color 红色像素替换的颜色
	 * @return PNG图片字节数组
	 * @throws IOException
	 */
	public static byte[] getGrayImage(PRStream stream, Color color) throws IOException {
		BufferedImage image = decode(stream);
		int[] argb = getPixels(image);
		// & 0xFFFFFF drops the replacement color's own alpha, so each pixel keeps its alpha.
		int rgb = color.getRGB() & 0xFFFFFF;
		for (int i = 0; i < argb.length; i++) {
			int a = argb[i] & 0xFF000000;
			int r = (argb[i] >> 16) & 0xFF;
			int g = (argb[i] >> 8) & 0xFF;
			int b = argb[i] & 0xFF;
			// A pixel counts as red when r exceeds the larger of g and b by more than 60. For
			// example (200,100,90) gives 100 and is replaced, while (150,100,90) gives 50 and
			// turns gray.
			if (r - Math.max(g, b) > RED_DIFF) {
				argb[i] = a | rgb;
			} else {
				argb[i] = a | gray(r, g, b);
			}
		}
		return toPng(image, argb);
	}

	/**
	 * 描述：电子印章图片转灰色
	 * @param stream 图片对象
	 * @param color 印章颜色
	 * @param isKeepImage true：按亮度转灰色，保留印章细节；false：可见的非白色像素都转为color
	 * @return PNG图片字节数组，透明度不变
	 * @throws IOException
	 */
	public static byte[] getImage(PRStream stream, Color color, boolean isKeepImage) throws IOException {
		BufferedImage image = decode(stream);
		int[] argb = getPixels(image);
		int rgb = color.getRGB() & 0xFFFFFF;
		for (int i = 0; i < argb.length; i++) {
			int a = argb[i] & 0xFF000000;
			int r = (argb[i] >> 16) & 0xFF;
			int g = (argb[i] >> 8) & 0xFF;
			int b = argb[i] & 0xFF;
			if (isKeepImage) {
				argb[i] = a | gray(r, g, b);
			} else if (a != 0 && Math.min(r, Math.min(g, b)) < WHITE_MIN) {
				argb[i] = a | rgb;
			}
		}
		return toPng(image, argb);
	}

	//亮度灰
	private static int gray(int r, int g, int b) {
		// Integer luma with weights 299, 587 and 114 per thousand, plus 500 to round. For example
		// (255,0,0) gives (76245+500)/1000 = 76, and since the weights sum to 1000 the result
		// never exceeds 255.
		int y = (299 * r + 587 * g + 114 * b + 500) / 1000;
		return (y << 16) | (y << 8) | y;
	}

	private static int[] getPixels(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		// getRGB returns default sRGB ARGB ints in row-major order with a scan width of w.
		return image.getRGB(0, 0, w, h, null, 0, w);
	}

	private static byte[] toPng(BufferedImage image, int[] argb) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		// The pixels are written back into the same image; for a TYPE_INT_RGB image the alpha byte
		// is discarded, and only the ARGB image built from an SMask keeps it.
		image.setRGB(0, 0, w, h, argb, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * 描述：解码图片对象，有SMask时作为透明度
	 * @return TYPE_INT_ARGB（有透明度）或TYPE_INT_RGB
	 */
	private static BufferedImage decode(PRStream stream) throws IOException {
		BufferedImage image = isDct(stream) ? readJpeg(stream) : readSamples(stream);
		// The SMask entry is resolved through indirect references; anything that is not a stream
		// leaves the image as decoded.
		PdfObject smask = PdfReader.getPdfObject(stream.get(PdfName.SMASK));
		if (!(smask instanceof PRStream)) {
			return image;
		}
		// The mask decodes to gray TYPE_INT_RGB, so alpha[i] << 24 keeps only its low byte, which
		// equals the gray value; mask sample 128 gives alpha 0x80. The loop indexes by the image's
		// pixel count, so the mask must have at least as many pixels.
		int[] alpha = getPixels(decode((PRStream) smask));
		int[] argb = getPixels(image);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (alpha[i] << 24) | (argb[i] & 0xFFFFFF);
		}
		BufferedImage withAlpha = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		withAlpha.setRGB(0, 0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
		return withAlpha;
	}

	private static boolean isDct(PRStream stream) {
		PdfObject filter = PdfReader.getPdfObject(stream.get(PdfName.FILTER));
		// A one-element filter array is unwrapped; a longer filter chain is not treated as DCT.
		if (filter != null && filter.isArray() && ((PdfArray) filter).size() == 1) {
			filter = PdfReader.getPdfObject(((PdfArray) filter).getPdfObject(0));
		}
		return PdfName.DCTDECODE.equals(filter);
	}

	//DCTDecode：流的原始字节即JPEG
	private static BufferedImage readJpeg(PRStream stream) throws IOException {
		// getStreamBytesRaw returns the undecoded bytes, which for DCTDecode are the JPEG data
		// itself.
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(PdfReader.getStreamBytesRaw(stream)));
		if (jpeg == null) {
			throw new IOException("图片解析出错，不支持该图片！");
		}
		int w = jpeg.getWidth();
		int h = jpeg.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Raster raster = jpeg.getRaster();
		// Multi-band JPEGs instead go through getRGB and the color model's conversion to sRGB.
		if (raster.getNumBands() == 1) {
			//灰度JPEG直接取样本值，不做色彩空间转换
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int v = raster.getSample(x, y, 0);
					image.setRGB(x, y, (v << 16) | (v << 8) | v);
				}
			}
		} else {
			image.setRGB(0, 0, w, h, jpeg.getRGB(0, 0, w, h, null, 0, w), 0, w);
		}
		return image;
	}

	//解压后的8位样本：DeviceRGB、DeviceGray、Indexed
	private static BufferedImage readSamples(PRStream stream) throws IOException {
		int w = stream.getAsNumber(PdfName.WIDTH).intValue();
		int h = stream.getAsNumber(PdfName.HEIGHT).intValue();
		PdfNumber bpc = stream.getAsNumber(PdfName.BITSPERCOMPONENT);
		// A missing BitsPerComponent is accepted and treated as 8.
		if (bpc != null && bpc.intValue() != 8) {
			throw new IOException("图片解析出错，不支持的BitsPerComponent：" + bpc);
		}
		byte[] data = PdfReader.getStreamBytes(stream);
		PdfObject cs = PdfReader.getPdfObject(stream.get(PdfName.COLORSPACE));
		byte[] lookup = null;
		int comps;
		// An Indexed color space is an array of base space, maximum index and lookup table; index
		// 1 gives the component count and index 3 the table, as a stream or a string. The maximum
		// index is not read.
		if (cs != null && cs.isArray() && PdfName.INDEXED.equals(PdfReader.getPdfObject(((PdfArray) cs).getPdfObject(0)))) {
			PdfArray indexed = (PdfArray) cs;
			comps = getComponents(PdfReader.getPdfObject(indexed.getPdfObject(1)));
			PdfObject table = PdfReader.getPdfObject(indexed.getPdfObject(3));
			lookup = table instanceof PRStream ? PdfReader.getStreamBytes((PRStream) table) : ((PdfString) table).getBytes();
		} else {
			comps = getComponents(cs);
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			int r;
			int g;
			int b;
			if (lookup != null) {
				// Each 8-bit index picks comps consecutive lookup bytes; for example index 5 with
				// an RGB base reads bytes 15, 16 and 17.
				int base = sample(data, i) * comps;
				r = sample(lookup, base);
				// With one component the single value is copied into all three channels.
				g = comps == 3 ? sample(lookup, base + 1) : r;
				b = comps == 3 ? sample(lookup, base + 2) : r;
			} else {
				// Direct samples for pixel i start at byte i*comps.
				r = sample(data, i * comps);
				g = comps == 3 ? sample(data, i * comps + 1) : r;
				b = comps == 3 ? sample(data, i * comps + 2) : r;
			}
			rgb[i] = (r << 16) | (g << 8) | b;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, rgb, 0, w);
		return image;
	}

	private static int getComponents(PdfObject cs) throws IOException {
		// Only the plain DeviceGray and DeviceRGB names are accepted; any array, other name or
		// null throws.
		if (PdfName.DEVICEGRAY.equals(cs)) {
			return 1;
		}
		if (PdfName.DEVICERGB.equals(cs)) {
			return 3;
		}
		throw new IOException("图片解析出错，不支持的ColorSpace：" + cs);
	}

	private static int sample(byte[] data, int i) {
		// An index past the end reads 0, so short data gives black pixels instead of an exception.
		return i < data.length ? data[i] & 0xFF : 0;
	}

}
