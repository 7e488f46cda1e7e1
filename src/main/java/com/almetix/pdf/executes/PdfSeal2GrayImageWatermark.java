/*
 * Redraws each page's seal and signature appearances as image watermarks recolored with a chosen
 * color and deletes the original annotations, optionally recoloring page content too. execute
 * walks the pages in order: convertToGray rewrites content and images when contentToGray is set,
 * then every seal or signature annotation has its appearance image pulled by getImage, placed at
 * the rectangle from getRect and queued as a PdfWatermark. doExtraExecute draws that page's
 * watermarks and runs DeleteElectronicSeal on it. After the last page, afterExecute runs
 * DeleteSignature once over the whole document and closes the stamper. The setters must therefore
 * be called before execute, and an instance can run only once.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.almetix.img.ImageUtils;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.utils.KGPdfUtils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 功能描述:PDF转灰色转图片并打水印
 * 应用场景:“将电子印章转为灰色，并增加水印”功能：

1.将文档转为灰色；
2.获取电子印章的字节数组，将其转为灰色电子印章；
3.增加水印；

 */
public class PdfSeal2GrayImageWatermark {
	private PdfReader pdfReader;
	private PdfStamper pdfStamper;
	/**
	 * Rebuilt for each page that has annotations, holding that page's watermarks until
	 * doExtraExecute applies them.
	 */
	private List <PdfWatermark> watermarkExecutes;//水印
	/**
	 * Created lazily on the first seal annotation and reused for every later page.
	 */
	private DeleteElectronicSeal deleteElectronicSeal;
	/**
	 * Created lazily with its default delete-all mode, so every signature field is removed in
	 * afterExecute.
	 */
	private DeleteSignature deleteSignature;
	private boolean contentToGray;
	private boolean isKeepImage;// 是否保持原图清晰（电子印章转灰色）
	/**
	 * The default (105,105,105) is used both for recolored red content operators and for gray
	 * images.
	 */
	private Color color = new java.awt.Color(105, 105, 105);
	
	/**
	 * 
	 * 描述：设置颜色
	 * @param color
	 */
	public void  setColor(Color color){
		this.color = color;
	}

	/**
	 * 
	 * 描述：假如保持真实的电子印章灰色  
	 * @param isKeepImage
	 */
	public void setKeepImage(boolean isKeepImage) {
		this.isKeepImage = isKeepImage;
	}
	
	public void setContentToGray(boolean contentToGray) {
		this.contentToGray = contentToGray;
	}
	public PdfSeal2GrayImageWatermark(PdfReader pdfReader,PdfStamper pdfStamper){
		this.pdfReader =pdfReader;
		this.pdfStamper=pdfStamper;
	}
	
	public void execute() throws DocumentException, IOException{
		for (int k = 1; k <= pdfReader.getNumberOfPages(); k++) {
				PdfDictionary page = pdfReader.getPageN(k);
				if (contentToGray) {
					convertToGray(k,page);
				}

				PdfArray annots = page.getAsArray(PdfName.ANNOTS);
				if(annots==null||annots.size()==0)
					continue;
				watermarkExecutes = new ArrayList <PdfWatermark>();
				// Runs backwards over the Annots array, matching annotations by seal subtype or by
				// Sig field type.
				for (int i = annots.size() -1; i>=0;i--) {
					PdfDictionary annot = annots.getAsDict(i);
					if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))||PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {
						if(KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))){
							if (deleteElectronicSeal==null)
								deleteElectronicSeal = new DeleteElectronicSeal();
						}
						if(PdfName.SIG.equals(annot.getAsName(PdfName.FT))){
							if (deleteSignature==null)
								deleteSignature = new DeleteSignature();
						}
						
						Rectangle rectangle = getRect(pdfReader,k,annot);
						byte[] imageData = getImage(annot);
						
						// Annotations whose appearance holds no image get no watermark but are
						// still deleted later.
						if(imageData!=null){
							Image image = Image.getInstance(imageData);
							image.scaleAbsolute(rectangle.getWidth(),rectangle.getHeight());
							PdfWatermark pdfWatermark = new PdfWatermark();
							pdfWatermark.setImage(image);
							pdfWatermark.setPosition(rectangle.getLeft(), rectangle.getBottom());//xy
							pdfWatermark.setRotation(0);//旋转角度
							// These settings place the image unrotated at the rectangle's
							// lower-left corner with a fill opacity of 1.
							pdfWatermark.setImageTransparent();//设置透明度
							pdfWatermark.setFillOpacity(1f);//设置前景是否透明
							watermarkExecutes.add(pdfWatermark);
						}
					}
					
				}
				// Pages without annotations skip this step through the continue above, so
				// DeleteElectronicSeal never sees them.
				doExtraExecute(k);
		}
		 afterExecute();
	}
	/**
	 * 
	 * 描述：将页面内容中的红色替换为设定颜色，并将页面图片转为灰色
	 * @param k
	 * @param page
	 * @throws IOException
	 * @throws DocumentException
	 */
	private void convertToGray(int k, PdfDictionary page) throws IOException,DocumentException {
		
		PdfWriter w = pdfStamper.getWriter();
		byte[] contentbytes = pdfReader.getPageContent(k);
		// ISO-8859-1 maps every byte to exactly one char and back, so the content bytes round-trip
		// unchanged apart from the edited lines.
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(contentbytes), "ISO-8859-1"));
		String line = null;
		StringBuffer sb = new StringBuffer();
		while ((line = br.readLine()) != null) {
			// 简单处理： 判断是否为 1 0 0 rg 改为 color
			if (line.contains("1 0 0")
					&& line.toLowerCase().contains("rg")) {
				// Only lines holding both "1 0 0" and some case of "rg" are rewritten; the
				// replacement itself is case-insensitive.
				line = changeRedToUserDefinedColor(line);
			}
			sb.append(line + "\n");
		}
		String newContent = sb.toString();
		PdfStream newContentStream = new PdfStream(
				newContent.getBytes("ISO-8859-1"));
		newContentStream.flateCompress();
		
		// The page's Contents is replaced by one flate-compressed stream that holds the joined,
		// edited lines.
		page.put(PdfName.CONTENTS, new PdfArray(w.addToBody(newContentStream).getIndirectReference()));
		PdfDictionary pageResources = page.getAsDict(PdfName.RESOURCES);
		PdfDictionary d = pageResources
				.getAsDict(PdfName.XOBJECT);
		// 获取图片对象
		if (d != null) {
			Set<Map.Entry<PdfName, PdfObject>> set = d.getKeysAndValues();
			Iterator<Map.Entry<PdfName, PdfObject>> iterator = set
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<PdfName, PdfObject> entry = iterator
						.next();
				// Every XObject entry is taken to be an indirect reference to a stream.
				PRIndirectReference ref = (PRIndirectReference) entry
						.getValue();

				PRStream stream = (PRStream) PdfReader
						.getPdfObject(ref);

				if (stream.getAsName(PdfName.SUBTYPE).compareTo(
						PdfName.IMAGE) == 0) {
					byte[] grayimage = ImageUtils.getGrayImage(stream,color);

					Image image = Image.getInstance(grayimage);

					// The gray image is written under the same indirect reference, so the page's
					// existing resource name keeps pointing at it.
					w.addDirectImageSimple(image, ref);

					d.put(entry.getKey(), ref);

				}

			}

		}
		pdfStamper.markUsed(page);
	}
	
	/**
	 * 获取电子印章图片
	 * @param annot
	 * @return 图片字节数组
	 * @throws IOException 
	 */
	private byte[] getImage(PdfDictionary annot) throws IOException{
		PdfDictionary appearance = annot.getAsDict(PdfName.AP);
		// Each step tolerates a missing entry, and a null here makes getImage return null.
		PdfDictionary normalAppearance = appearance == null ? null : appearance.getAsStream(PdfName.N);
		PdfDictionary resources = normalAppearance == null ? null : normalAppearance.getAsDict(PdfName.RESOURCES);
		PdfDictionary xobject = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
		Map<PdfName,PRStream> map= new HashMap<PdfName,PRStream>();
		if(xobject!=null) {
			getImageObj(map,xobject);
		}
		// getImageObj stores any image it finds under the IMAGE key; isKeepImage is passed on to
		// ImageUtils.getImage.
		if(map.containsKey(PdfName.IMAGE)){
			
			return ImageUtils.getImage(map.get(PdfName.IMAGE),color,isKeepImage);
		}else{
			return null;
		}
	}
	
	
	
	/**
	 * 获取电子印章区域
	 * @param pdfReader
	 * @param pagen 页数
	 * @param annot 电子印章字典对象
	 * @return
	 */
	private Rectangle getRect(PdfReader pdfReader, int pagen, PdfDictionary annot){
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		float width = pageRect.getWidth();
		float height = pageRect.getHeight();
		int rotation = pdfReader.getPageRotation(pagen);
		PdfArray rectArray = annot.getAsArray(PdfName.RECT);
		//左下角和右上角的坐标按页面旋转换算
		Map<String,Float> ll = KGPdfUtils.RotationXY(rectArray.getAsNumber(0).floatValue(), rectArray.getAsNumber(1).floatValue(),width, height, rotation);
		Map<String,Float> ur = KGPdfUtils.RotationXY(rectArray.getAsNumber(2).floatValue(), rectArray.getAsNumber(3).floatValue(),width, height, rotation);
		Rectangle rect  = new Rectangle(ll.get("x"),ll.get("y"),ur.get("x"),ur.get("y"));
		// Rotation can swap which corner is lower-left, so normalize reorders the coordinates into
		// left<right and bottom<top.
		rect.normalize();
		return rect;
		
	}
	
	
	//取图片的字节流
	private static Map<PdfName,PRStream> getImageObj(Map<PdfName,PRStream> map,PdfDictionary xobject) {
		Set<Map.Entry<PdfName, PdfObject>> entrys = xobject.getKeysAndValues();
		Iterator<Map.Entry<PdfName, PdfObject>> iterator = entrys
				.iterator();
		PRIndirectReference ref = null;
		PRStream obj = null;
		while (iterator.hasNext()) {
			Map.Entry<PdfName, PdfObject> entry = iterator
					.next();
			ref = (PRIndirectReference) entry.getValue();
			obj = (PRStream) PdfReader.getPdfObject(ref);
			
			PdfName subType =obj.getAsName(PdfName.SUBTYPE);
			PdfDictionary resource = obj.getAsDict(PdfName.RESOURCES);
			if(subType!=null &&  PdfName.IMAGE.equals(subType)){
				map.put(PdfName.IMAGE, obj);
				return map;
			}else if(resource==null||resource.size()==0||resource.getAsDict(PdfName.XOBJECT)==null){
				continue;
			}else{
				getImageObj(map,resource.getAsDict(PdfName.XOBJECT));
				if(map.size()!=0){
					return map;
				}
			}
		}
		return map;
	}
	private String helperRGB(Color color) {
		StringBuilder sb = new StringBuilder();
		// Each channel is scaled to 0..1 for PDF color operators, e.g. 105 becomes 105/255 ≈
		// 0.4117647 and 255 becomes 1.0.
		float r = (float) (color.getRed() & 0xFF) / 255.0f;
		float g = (float) (color.getGreen() & 0xFF) / 255.0f;
		float b = (float) (color.getBlue() & 0xFF) / 255.0f;
		sb.append(r).append(' ').append(g).append(' ').append(b);
		return sb.toString();
	}
	
	private void doExtraExecute(int pagen) throws DocumentException, IOException{
		if(watermarkExecutes!=null){
			for(PdfWatermark pdfWatermark:watermarkExecutes){
				// Watermarks are drawn before the seal annotation is deleted; the image bytes were
				// already copied out in execute.
				pdfWatermark.execute(pdfReader, pdfStamper, pagen);
			}
		}
		if(deleteElectronicSeal!=null){
			deleteElectronicSeal.execute(pdfReader,pdfStamper,pagen);
		}
		
		
	}
	
	private void afterExecute() throws DocumentException, IOException{
		if(deleteSignature!=null){
			// DeleteSignature removes itself from this list at the end of its execute, so the list
			// must be supplied first.
			List<KGExecute> executes = new ArrayList<KGExecute>();
			executes.add(deleteSignature);
			deleteSignature.setKGHummderExecutes(executes);
			// Page 0 is passed because DeleteSignature works on the whole form, not on one page.
			deleteSignature.execute(pdfReader,pdfStamper, 0);
		}
		if(deleteElectronicSeal!=null){
			pdfStamper.markUsed(pdfReader.getCatalog());
		}
		// Closing writes the stamped output, so nothing can be added after execute returns.
		pdfStamper.close();
	}
	
	
	
	
	/**
	 * 判断是否为 1 0 0 rg 改为 color 
	 * 注意： 有些时候rg为小写，有些为大写RG
	 * 
	 * @see 设置描边非描边相关颜色命令如下:
	 * rg – Setting RGB colors for the fill color space
	 * RG – Setting RGB colors for the stroke color space
	 * @param line
	 * @return
	 */
	private String changeRedToUserDefinedColor(String line) {
		String str = line ;
		StringBuilder sb = new StringBuilder();
		int i ;
		// Each match keeps the text before it, swaps "1 0 0" (5 characters) for the color, and
		// resumes at " rg" so the operator and its case survive. With the default color, "1 0 0
		// RG" becomes "0.4117647 0.4117647 0.4117647 RG".
		while((i=str.toLowerCase().indexOf("1 0 0 rg")) !=-1){
			sb.append(str.substring(0,i));
			sb.append(helperRGB(color));
			str=str.substring(i+5);
		}
		sb.append(str);
		return sb.toString();
		
	}
	
}
