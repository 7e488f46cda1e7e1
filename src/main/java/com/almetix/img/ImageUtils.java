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
		int rgb = color.getRGB() & 0xFFFFFF;
		for (int i = 0; i < argb.length; i++) {
			int a = argb[i] & 0xFF000000;
			int r = (argb[i] >> 16) & 0xFF;
			int g = (argb[i] >> 8) & 0xFF;
			int b = argb[i] & 0xFF;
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
		int y = (299 * r + 587 * g + 114 * b + 500) / 1000;
		return (y << 16) | (y << 8) | y;
	}

	private static int[] getPixels(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		return image.getRGB(0, 0, w, h, null, 0, w);
	}

	private static byte[] toPng(BufferedImage image, int[] argb) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		image.setRGB(0, 0, w, h, argb, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * 描述：解码图片对象，有SMask或Mask时作为透明度
	 * @return TYPE_INT_ARGB（有透明度）或TYPE_INT_RGB
	 */
	private static BufferedImage decode(PRStream stream) throws IOException {
		BufferedImage image;
		if (isDct(stream)) {
			image = readJpeg(stream);
		} else {
			image = readSamples(stream);
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] alpha = getAlpha(stream, w, h);
		if (alpha == null) {
			return image;
		}
		int[] argb = getPixels(image);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (alpha[i] << 24) | (argb[i] & 0xFFFFFF);
		}
		BufferedImage withAlpha = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		withAlpha.setRGB(0, 0, w, h, argb, 0, w);
		return withAlpha;
	}

	private static boolean isDct(PRStream stream) {
		PdfObject filter = PdfReader.getPdfObject(stream.get(PdfName.FILTER));
		if (filter != null && filter.isArray() && ((PdfArray) filter).size() == 1) {
			filter = PdfReader.getPdfObject(((PdfArray) filter).getPdfObject(0));
		}
		return PdfName.DCTDECODE.equals(filter);
	}

	//DCTDecode：流的原始字节即JPEG
	private static BufferedImage readJpeg(PRStream stream) throws IOException {
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(PdfReader.getStreamBytesRaw(stream)));
		if (jpeg == null) {
			throw new IOException("图片解析出错，不支持该图片！");
		}
		int w = jpeg.getWidth();
		int h = jpeg.getHeight();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Raster raster = jpeg.getRaster();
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

	//解压后的样本：DeviceRGB、DeviceGray、ICCBased（1或3个分量）、Indexed
	private static BufferedImage readSamples(PRStream stream) throws IOException {
		int w = stream.getAsNumber(PdfName.WIDTH).intValue();
		int h = stream.getAsNumber(PdfName.HEIGHT).intValue();
		int bpc = getBitsPerComponent(stream);
		byte[] data = PdfReader.getStreamBytes(stream);
		PdfObject cs = PdfReader.getPdfObject(stream.get(PdfName.COLORSPACE));
		if (cs == null) {
			throw new IOException("图片解析出错，缺少ColorSpace！");
		}

		byte[] lookup = null;
		int lookupComps = 0;
		int hival = 0;
		int comps;
		if (cs.isArray() && PdfName.INDEXED.equals(PdfReader.getPdfObject(((PdfArray) cs).getPdfObject(0)))) {
			PdfArray indexed = (PdfArray) cs;
			lookupComps = getComponents(PdfReader.getPdfObject(indexed.getPdfObject(1)));
			hival = ((PdfNumber) PdfReader.getPdfObject(indexed.getPdfObject(2))).intValue();
			PdfObject table = PdfReader.getPdfObject(indexed.getPdfObject(3));
			if (table instanceof PRStream) {
				lookup = PdfReader.getStreamBytes((PRStream) table);
			} else {
				lookup = ((PdfString) table).getBytes();
			}
			comps = 1;
		} else {
			comps = getComponents(cs);
		}

		int[] colorKey = getColorKey(stream, comps);
		int rowBytes = (w * comps * bpc + 7) / 8;
		int max = (1 << bpc) - 1;
		int[] samples = new int[comps];
		int[] argb = new int[w * h];
		boolean hasKey = false;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				for (int c = 0; c < comps; c++) {
					samples[c] = sample(data, rowBytes, bpc, (x * comps + c), y);
				}
				int r;
				int g;
				int b;
				if (lookup != null) {
					int base = Math.min(samples[0], hival) * lookupComps;
					r = lookupByte(lookup, base);
					g = lookupComps == 3 ? lookupByte(lookup, base + 1) : r;
					b = lookupComps == 3 ? lookupByte(lookup, base + 2) : r;
				} else {
					r = samples[0] * 255 / max;
					g = comps == 3 ? samples[1] * 255 / max : r;
					b = comps == 3 ? samples[2] * 255 / max : r;
				}
				int a = 0xFF;
				if (colorKey != null && inColorKey(samples, colorKey)) {
					a = 0;
					hasKey = true;
				}
				argb[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		BufferedImage image = new BufferedImage(w, h, hasKey ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, argb, 0, w);
		return image;
	}

	private static int getBitsPerComponent(PRStream stream) throws IOException {
		PdfNumber n = stream.getAsNumber(PdfName.BITSPERCOMPONENT);
		int bpc = n == null ? 8 : n.intValue();
		if (bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16) {
			throw new IOException("图片解析出错，不支持的BitsPerComponent：" + bpc);
		}
		return bpc;
	}

	private static int getComponents(PdfObject cs) throws IOException {
		if (PdfName.DEVICEGRAY.equals(cs)) {
			return 1;
		}
		if (PdfName.DEVICERGB.equals(cs)) {
			return 3;
		}
		if (cs != null && cs.isArray() && PdfName.ICCBASED.equals(PdfReader.getPdfObject(((PdfArray) cs).getPdfObject(0)))) {
			PRStream profile = (PRStream) PdfReader.getPdfObject(((PdfArray) cs).getPdfObject(1));
			int n = profile.getAsNumber(PdfName.N).intValue();
			if (n == 1 || n == 3) {
				return n;
			}
		}
		throw new IOException("图片解析出错，不支持的ColorSpace：" + cs);
	}

	//第y行第index个样本的原值（按位取，每行按字节对齐）
	private static int sample(byte[] data, int rowBytes, int bpc, int index, int y) {
		long bit = (long) index * bpc;
		int pos = (int) (y * (long) rowBytes + bit / 8);
		if (pos >= data.length) {
			return 0;
		}
		if (bpc == 8) {
			return data[pos] & 0xFF;
		}
		if (bpc == 16) {
			int low = pos + 1 < data.length ? data[pos + 1] & 0xFF : 0;
			return ((data[pos] & 0xFF) << 8) | low;
		}
		int shift = 8 - bpc - (int) (bit % 8);
		return ((data[pos] & 0xFF) >> shift) & ((1 << bpc) - 1);
	}

	private static int lookupByte(byte[] lookup, int i) {
		return i < lookup.length ? lookup[i] & 0xFF : 0;
	}

	//Mask为数组时是颜色键：各分量都落在[min,max]内的像素透明
	private static int[] getColorKey(PRStream stream, int comps) {
		PdfObject mask = PdfReader.getPdfObject(stream.get(PdfName.MASK));
		if (mask == null || !mask.isArray() || ((PdfArray) mask).size() < comps * 2) {
			return null;
		}
		PdfArray array = (PdfArray) mask;
		int[] key = new int[comps * 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = ((PdfNumber) PdfReader.getPdfObject(array.getPdfObject(i))).intValue();
		}
		return key;
	}

	private static boolean inColorKey(int[] samples, int[] key) {
		for (int c = 0; c < samples.length; c++) {
			if (samples[c] < key[2 * c] || samples[c] > key[2 * c + 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 描述：SMask（灰度，作为透明度）或Mask流（1位模板，1为透明）给出的每个像素的透明度，
	 * 尺寸不同时按比例取最近的样本；都没有时返回null
	 */
	private static int[] getAlpha(PRStream stream, int w, int h) throws IOException {
		PdfObject smask = PdfReader.getPdfObject(stream.get(PdfName.SMASK));
		PdfObject mask = PdfReader.getPdfObject(stream.get(PdfName.MASK));
		int[] values;
		int mw;
		int mh;
		if (smask instanceof PRStream) {
			BufferedImage maskImage = isDct((PRStream) smask) ? readJpeg((PRStream) smask) : readSamples((PRStream) smask);
			mw = maskImage.getWidth();
			mh = maskImage.getHeight();
			values = getPixels(maskImage);
			for (int i = 0; i < values.length; i++) {
				values[i] = values[i] & 0xFF;
			}
		} else if (mask instanceof PRStream) {
			PRStream stencil = (PRStream) mask;
			mw = stencil.getAsNumber(PdfName.WIDTH).intValue();
			mh = stencil.getAsNumber(PdfName.HEIGHT).intValue();
			byte[] data = PdfReader.getStreamBytes(stencil);
			PdfArray decode = stencil.getAsArray(PdfName.DECODE);
			boolean inverted = decode != null && decode.size() > 0 && decode.getAsNumber(0) != null
					&& decode.getAsNumber(0).intValue() == 1;
			int rowBytes = (mw + 7) / 8;
			values = new int[mw * mh];
			for (int y = 0; y < mh; y++) {
				for (int x = 0; x < mw; x++) {
					boolean masked = sample(data, rowBytes, 1, x, y) == 1;
					values[y * mw + x] = masked != inverted ? 0 : 0xFF;
				}
			}
		} else {
			return null;
		}
		if (mw == w && mh == h) {
			return values;
		}
		int[] alpha = new int[w * h];
		for (int y = 0; y < h; y++) {
			int my = (int) ((long) y * mh / h);
			for (int x = 0; x < w; x++) {
				alpha[y * w + x] = values[my * mw + (int) ((long) x * mw / w)];
			}
		}
		return alpha;
	}

}
