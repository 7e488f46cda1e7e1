/*
 * Places seals on a PDF in two modes, driven by the superclass hooks before, execute and after. In
 * before, every annotation with subtype prepareStamp is removed from each page. Those whose Base64
 * extra parameter does not mark them as cross-page are kept in a per-page map, and execute later
 * fetches each one's seal from the server and stamps it into that annotation's rectangle. When
 * stampParam holds a parameter string other than NoQFZ, execute instead passes every page to
 * qfzSign, which cuts the seal image into vertical slices and stamps one slice at the right edge
 * of each chosen page. The slicing state (nextPage, startX, increment and the two width maps) is
 * kept in fields across calls, so pages must arrive in ascending order starting at page 1.
 */
package com.almetix.pdf.executes.postil;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfString;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.img.CutImage;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * 附注印章（做准备印章）批量签章对象
 */
@AuthorizationType(hasAuth = true)
public class PrepareToOfficialStamp extends PdfElectronicSeal {
	
	/**
	 * 服务器地址
	 */
	private String url;
	/**
	 * 签名方式，默认为0
	 * 0：不附加数字签名
	 * 1：服务器证书签名
	 * 2：pdf第三方证书签名
	 */
	private int sigType=0;
	/**
	 * pdf第三方证书密码
	 */
	private String pwd;
	/**
	 * pdf第三方证书
	 */
	private InputStream pfxStream;
	/**
	 * Maps each 1-based page number to the non-cross-page prepareStamp annotations removed from it
	 * in before; a page with no /Annots array gets no entry.
	 */
	private Map<Integer,List<PdfDictionary>> map;
	/**
	 * Signer reused for mode 2; it is created on first use and given the certificate again before
	 * each seal.
	 */
	private KGPdfElectronicSig electronicSig;
	public String getStampParam() {
		return stampParam;
	}

	public void setStampParam(String stampParam) {
		this.stampParam = stampParam;
	}

	/**
	 * Decoded cross-page parameter string; any value other than null or NoQFZ sends every page to
	 * qfzSign.
	 */
	private String stampParam;

	/**
	 * 设置签名类型
	 *
	 * @param sigType 签名方式，默认为0
	 * 0：不附加数字签名
	 * 1：服务器证书签名
	 * 2：pdf第三方证书签名
	 */
	public void setSigType(int sigType) {
		this.sigType=sigType;
	}
	/**
	 * 如果不是服务器签名，传入pdf第三方证书和密码
	 * @param stream 证书流
	 * @param pwd 证书密码
	 */
	public void setCertMsg(InputStream stream,String pwd){
		// Supplying a certificate switches to mode 2, whatever setSigType set earlier.
		this.sigType=2;
		this.pfxStream =stream;
		this.pwd=pwd;
	}
	
	
	/**
	 * 构造函数
	 * @param url 服务器地址
	 */
	public PrepareToOfficialStamp(String url){
		this.url = url;
	}
	/**
	 * 下一个盖骑缝章的页码
	 */
	private int nextPage = 1;
	/**
	 * 步长
	 */
	private int step = 1;
	/**
	 * originalMap和rectMap的Key值递增变量
	 */
	private int increment = 1;
	/**
	 * 图片截取的原点横坐标
	 */
	private int startX = 0;
	
	/**
	 * Built once, on the first qfzSign call, and never rebuilt, so the slice layout comes from
	 * that call's parameters.
	 */
	private Map<Integer, Integer> originalMap = null;
	private Map<Integer, Integer> rectMap = null;
	private Rectangle rect;
	
	/**
	 * Format name passed to CutImage; each qfzSign call replaces it with the detected format.
	 */
	private String imgFormat = "GIF";
	/**
	 * 第i页水印的位置（第i个）
	 */
	private int number;
	
	/**
	 * 支持模式：全部页面（allPage），奇数页面（oddPage）和偶数页面（evenPage）
	 */
	private String model;
	/**
	 * 第1个盖章页面的距底高度
	 */
	private int yDistanceOrigin;
	
	/**
	 * Declared seal width and height in page units, truncated from the parameter's decimal values.
	 */
	private int qfzWidth;
	
	private int qfzHeight;
	
	/**
	 * 骑缝章盖章起始页
	 */
	private int startPage = 1;
	/**
	 * 骑缝章盖章结束页，当其值为0时，表示截止到最后一页
	 */
	private int endPage = 0;
	private Image image;
	
	/**
	 * 首页盖章占骑缝章的百分比，取值范围0.04-0.97
	 */
	private double qfzPercent = 0.5;

	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException,IOException {
		int num = pdfReader.getNumberOfPages();
		map = new HashMap<Integer,List<PdfDictionary>>();
		for (int j = 0; j < num; j++) {
			List<PdfDictionary> list = new ArrayList<PdfDictionary>();
			PdfDictionary page = pdfReader.getPageN(j+1);
			PdfArray annots = page.getAsArray(PdfName.ANNOTS);
			if(annots!=null){
				// Walking backwards lets remove(i) drop entries without shifting the indices still
				// to visit, so each page's list holds its kept annotations in reverse document
				// order.
				for (int i = annots.size()-1; i >= 0; i--) {
					PdfDictionary annot = annots.getAsDict(i);
					if(annot==null){
						continue;
					}
					PdfName subType = annot.getAsName(PdfName.SUBTYPE);
					// Every prepareStamp annotation leaves the page; only one whose first field
					// reads exactly false is kept for stamping.
					if(subType!=null && subType.equals(new PdfName("prepareStamp"))){
						PdfString pdfString = annot.getAsString(new PdfName("AnnotExtParam"));
						if(pdfString!=null){
							KGBase64 base64 = new KGBase64();
							String decodeExtParam = new String(
									base64.decode(pdfString.toString()),"UTF-8");
							String isQfz = getIsQfz(decodeExtParam);
							if(isQfz.equals("false")){
								list.add(annot);
								annots.remove(i);
							}else{
								annots.remove(i);
							}
						}else{
							annots.remove(i);
						}
					}
				}
				map.put(j+1, list);
			}
			// Marks the edited array and page as changed so the stamper writes the removals to the
			// output.
			pdfStamper.markUsed(annots);
			pdfStamper.markUsed(page);
		}
		super.before(pdfReader, pdfStamper);
	}


	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
			throws DocumentException, IOException {
		// A parameter string other than the NoQFZ marker selects cross-page mode and skips the
		// per-annotation seals entirely.
		if(stampParam!=null && !stampParam.equals("NoQFZ")){
			qfzSign(pdfReader,pdfStamper,pagen,stampParam);
			return ;
		}
		List<PdfDictionary> annots = map.get(pagen);
		if(annots==null){
			return;
		}
			
			for (int i = 0; i < annots.size(); i++) {
				PdfDictionary annot = annots.get(i);
				// Only annotations that carried AnnotExtParam were put in the map, so this string
				// is present.
				String annotExtParam = annot.getAsString(new PdfName("AnnotExtParam")).toString();
				KGBase64 base64 = new KGBase64();
				String decodeExtParam = new String(
						base64.decode(annotExtParam),"UTF-8");
				String keySN = getKeysn(decodeExtParam);
				String sealName = getSealName(decodeExtParam);
				PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
				// The /Rect array holds the annotation's two corners in page units, so the seal
				// lands where the annotation was.
				Rectangle rect = new Rectangle(pdfArray.getAsNumber(0).floatValue(),
						pdfArray.getAsNumber(1).floatValue(), pdfArray.getAsNumber(2).floatValue(),
						pdfArray.getAsNumber(3).floatValue());
				
				
				//调用接口获取印章图信息
				SealInformation sealInformation = new KGElectronicSeal(url,
						KGServerTypeEnum.AUTO,keySN,null,sealName).getSeal();
				// Drops the first character of the server's extension, e.g. .png becomes png.
				String imgExt = sealInformation.getImgFileExt().substring(1);
				setSealMsg(sealInformation.getKeySN(),sealInformation.getImgUnitName(), sealInformation.getImgUserName(), 
						sealInformation.getSignSN(), sealInformation.getImgSignName());
				// The image is sized to the rectangle with the sizes truncated to whole units,
				// e.g. 120.6 by 80.2 gives 120 by 80.
				setImage(sealInformation.getImgValue(),imgExt,(int)rect.getWidth(), (int)rect.getHeight());
				setRect(rect);
				setQfzData(false);
				
				// Mode 1 builds a fresh server signer from this seal's keySN, mode 2 reuses one
				// certificate signer, and mode 0 adds no signature.
				if(sigType==1){
					KGPdfElectronicSig serverSig = new KGPdfElectronicSig();
					DigitalSignatureByServer digitalSignatureByServer = new DigitalSignatureByServer(url,keySN);
					serverSig.setCertMsg(digitalSignatureByServer);
					addExtraExecute(serverSig);
				}else if(sigType == 2){
					if(this.electronicSig==null){
						this.electronicSig = new KGPdfElectronicSig();
					}
					this.electronicSig.setCertMsg(pfxStream, pwd);
					addExtraExecute(this.electronicSig);
				}
				
				// Runs the superclass stamping once per annotation, using the image, rectangle and
				// signature set just above.
				super.execute(pdfReader, pdfStamper, pagen);
			}
	}

	@Override
	public void after(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {

		super.after(pdfReader, pdfStamper);
	}
	
	/**
	 * 获取isQfz值
	 * @param extParam
	 * @return
	 */
	private String getIsQfz(String extParam){
		
		// The parameter is a semicolon list of key:value fields read by position: 0 isQfz, 1 seal
		// name, 2 keySN, 3 start page, 4 end page, 5 mode, 6 number, 7 bottom distance, 8
		// first-page share, 9 width, 10 height. Each getter returns the text between the first and
		// second colon of its field, so a value holding ':' or ';' is cut short.
		String[] split = extParam.split(";");
		return split[0].split(":")[1];
	}
	
	/**
	 * 获取印章名称
	 * @param extParam
	 * @return
	 */
	private String getSealName(String extParam){
		
		String[] split = extParam.split(";");
		return split[1].split(":")[1];
	}
	
	/**
	 * 获取KeySN值
	 * @param extParam
	 * @return
	 */
	private String getKeysn(String extParam){
		
		String[] split = extParam.split(";");
		return split[2].split(":")[1];
	}
	/**
	 * 获取骑缝章盖章起始页
	 * @param extParam
	 * @return
	 */
	private String getStartPage(String extParam){
		
		String[] split = extParam.split(";");
		// qfzSign parses this with Integer.valueOf, so a decimal value fails with
		// NumberFormatException.
		return split[3].split(":")[1];
	}
	
	/**
	 * 获取骑缝章盖章结束页,当其值为0时，表示截止到最后一页
	 * @param extParam
	 * @return
	 */
	private String getEndPage(String extParam){
		
		String[] split = extParam.split(";");
		return split[4].split(":")[1];
	}
	
	/**
	 * 获取模式
	 * @param extParam
	 * @return
	 */
	private String getModel(String extParam){
		
		String[] split = extParam.split(";");
		return split[5].split(":")[1];
	}
	
	
	/**
	 * 获取盖章序号值（第几个）
	 * @param extParam
	 * @return
	 */
	private String getNumber(String extParam){
		
		String[] split = extParam.split(";");
		return split[6].split(":")[1];
	}
	
	/**
	 * 获取距底高度
	 * @param extParam
	 * @return
	 */
	private String getYDistanceOrigin(String extParam){
		
		String[] split = extParam.split(";");
		return split[7].split(":")[1];
	}
	
	
	/**
	 * 获取首页占比
	 * @param extParam
	 * @return
	 */
	private String getQfzPrecent(String extParam){
		
		String[] split = extParam.split(";");
		return split[8].split(":")[1];
	}
	
	/**
	 * 获取声明的骑缝章宽度
	 * @param extParam
	 * @return
	 */
	private String getWidth(String extParam){
		
		String[] split = extParam.split(";");
		return split[9].split(":")[1];
	}
	
	/**
	 * 获取声明的骑缝章高度
	 * @param extParam
	 * @return
	 */
	private String getHeight(String extParam){
		
		String[] split = extParam.split(";");
		return split[10].split(":")[1];
	}

	
	/**
	 * 骑缝章盖章
	 * @param pdfReader
	 * @param pdfStamper
	 * @param pagen 页码
	 * @param decodeExtParam 骑缝章盖章入参
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	public void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper,int pagen,String decodeExtParam) 
			throws IOException, DocumentException {
		// 骑缝章盖章数据注入
		String keySN = getKeysn(decodeExtParam);
		String sealName = getSealName(decodeExtParam);
		// Every call reparses all fields and fetches the seal from the server again, even for
		// pages that get no slice.
		startPage = Integer.valueOf(getStartPage(decodeExtParam));
		endPage = Integer.valueOf(getEndPage(decodeExtParam));
		
		model = getModel(decodeExtParam);
		qfzPercent = Double.valueOf(getQfzPrecent(decodeExtParam));
				
		yDistanceOrigin = Integer.valueOf(getYDistanceOrigin(decodeExtParam));
				
		number = Integer.valueOf(getNumber(decodeExtParam));
				
		// The fraction is dropped, e.g. 120.8 becomes 120.
		qfzWidth =Double.valueOf(getWidth(decodeExtParam)).intValue();
		
		
		qfzHeight = Double.valueOf(getHeight(decodeExtParam)).intValue();
				
		//调用接口获取印章图信息
		SealInformation sealInformation = new KGElectronicSeal(url,
				KGServerTypeEnum.AUTO,keySN,null,sealName).getSeal();
				
		setSealMsg(sealInformation.getKeySN(),sealInformation.getImgUnitName(),
				sealInformation.getImgUserName(), sealInformation.getSignSN(),
			sealInformation.getImgSignName());
				
		image = Image.getInstance(sealInformation.getImgValue());
			//根据印章数据流 判断印章格式
		imgFormat = getImageType(sealInformation.getImgValue());
			
		int pageNumber = 0;		
		// The first call must be for page 1; otherwise the cursor keeps its default of 1 instead
		// of the start page.
		if(pagen ==1){
					nextPage = startPage;
		}
		
		if(qfzPercent<0.04||qfzPercent>0.97){
			throw new IllegalArgumentException("请调整设置的印章首页占比范围在0.04到0.97之间！");
		}
		// An end page of 0 passes this check and means the last page.
		if(endPage>pdfReader.getNumberOfPages()){
			throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为："
					+pdfReader.getNumberOfPages());
		}
		//根据开始结束页码，计算实际骑缝章盖章总页数
		if(endPage !=0){
			// E.g. start 2 and end 6 give 5 pages; end 0 with start 1 on a 7-page document gives
			// 7.
			pageNumber = endPage-startPage+1;
		}
		else{
			pageNumber = pdfReader.getNumberOfPages()-startPage+1;
		}
		if(pageNumber<2){
			throw new IllegalArgumentException("骑缝章，"
					+ "PDF文档至少需要两页盖章页。"
					+ "当前盖章页数："+pageNumber);
		}
			
		if(originalMap==null){
			//奇数或者偶数页盖骑缝章
			if(!model.equals("allPage")){
				step = 2;
				// Odd mode on 7 pages from page 1 stamps pages 1, 3, 5 and 7, so 7/2+1 = 4 slices;
				// 6 pages give pages 1, 3 and 5, so 3 slices.
				if(model.equals("oddPage")){
					int numb = pageNumber%2;
					if(numb ==1){
						pageNumber = pageNumber/2+1;
					}else{
						pageNumber = pageNumber/2;
					}
				}else{
						// Any mode other than allPage and oddPage is treated as even: the count is
						// halved and rounded down, e.g. 7 gives 3, and the cursor moves one page
						// on, from 1 to 2.
						pageNumber = pageNumber/2;
						nextPage++;
					}
			}
				
			int originalWidth = (int) image.getWidth();
			if(qfzPercent != 0.5){
				// originalMap holds slice widths in seal-image pixels and rectMap holds widths in
				// the declared qfzWidth. Both are keyed 1..pageNumber and read through increment.
				this.originalMap = getPerPagePercentF(pageNumber, originalWidth, number, qfzPercent);
				this.rectMap = getPerPagePercentF(pageNumber, qfzWidth, number, qfzPercent);
			}else{
				//根据印章原图宽 计算每个落点的图面积
				this.originalMap = getPerPagePercent(pageNumber, originalWidth, number);
				this.rectMap = getPerPagePercent(pageNumber, qfzWidth, number);
			}

		}
		int rotation = pdfReader.getPageRotation(pagen);
		//截图并盖章
		if(pagen ==nextPage){
			//当前页大于盖骑缝章的结束页
			if(endPage!=0 && pagen > endPage){
				return;
			}
			// increment is the 1-based slice index shared by both maps: slice k takes its pixel
			// width from originalMap and its page width from rectMap.
			int cutImgWidth = originalMap.get(increment);
			int rectWidth = rectMap.get(increment);
			CutImage cutImg = new CutImage(sealInformation.getImgValue(),imgFormat);
			
			//剩下的图片面积不足一页时，继续从左侧截取
			if(startX+cutImgWidth>image.getWidth()){
				startX = 0;
			}
			byte[] cutImgData =cutImg.cut(startX,0 , cutImgWidth, (int)image.getHeight());
					
			Image img = Image.getInstance(cutImgData);
			// scaleToFit keeps the slice's aspect ratio while fitting it inside rectWidth by
			// qfzHeight.
			img.scaleToFit(rectWidth, qfzHeight);
			Rectangle pageSize = pdfReader.getPageSize(pagen);
			// For pages rotated 90 or 270 degrees the page height serves as the horizontal extent,
			// so the slice sits flush with the right edge; yDistanceOrigin sets its bottom.
			if(rotation == 90||rotation == 270){
				rect = new Rectangle(pageSize.getHeight()-rectWidth,yDistanceOrigin,
						pageSize.getHeight(),yDistanceOrigin+qfzHeight,rotation);
			}else{
				rect = new Rectangle(pageSize.getWidth()-rectWidth,yDistanceOrigin,
						pageSize.getWidth(),yDistanceOrigin+qfzHeight,rotation);
			}
			
			if(sigType==1){
				KGPdfElectronicSig serverSig = new KGPdfElectronicSig();
				DigitalSignatureByServer digitalSignatureByServer = new DigitalSignatureByServer(url,keySN);
				serverSig.setCertMsg(digitalSignatureByServer);
				addExtraExecute(serverSig);
			}else if(sigType == 2){
				if(this.electronicSig==null){
					this.electronicSig = new KGPdfElectronicSig();
				}
				this.electronicSig.setCertMsg(pfxStream, pwd);
				addExtraExecute(this.electronicSig);
			}
			sign(pdfReader, pdfStamper, pagen, img, rect);
			// These three advance only after a slice is stamped, so the next chosen page gets the
			// next slice and pages in between are passed over.
			startX +=cutImgWidth;
			increment +=1;
			nextPage+=step;
		}		
	}
	
	
	/**
	 * 根据图片流判断图片格式
	 * @param imageByte 图片流
	 * @return 返回图片格式，GIF,JPG,PNG,BMP
	 * @throws IOException 
	 */
	@SuppressWarnings("unused")
	private String getImageType (byte[] imageByte) throws IOException{

		ByteArrayInputStream bais = null;
		MemoryCacheImageInputStream mcis = null;
		String type = "";

		try{
			bais = new ByteArrayInputStream(imageByte);
			mcis = new MemoryCacheImageInputStream(bais);
			// ImageIO returns every registered reader that recognises the header bytes; if several
			// match, the last one in the loop sets the type.
			Iterator itr = ImageIO.getImageReaders(mcis);
        
			while(itr.hasNext()){
				ImageReader reader = (ImageReader)itr.next();
				if(reader instanceof GIFImageReader){
					type = "GIF";
				}
				else if(reader instanceof JPEGImageReader){
					type = "JPG";
				}
				else if(reader instanceof PNGImageReader){
					type = "PNG";
				}
				else if(reader instanceof  BMPImageReader){
					type = "BMP";
				}
			}
			return type;
		}
		finally{
			// An unrecognised image leaves type empty, and this throw replaces the pending return
			// value.
			if(type.equals("")){
				throw new IllegalArgumentException("图片解析出错，不支持除GIF,JPG,PNG,BMP以外的图片！");
			}
			// Close failures are ignored; both streams only wrap the in-memory bytes.
			if(bais != null){
				try{
					bais.close();
				}
				catch(IOException e){}
			}
			if(mcis != null){
				try{
					mcis.close();
				}
				catch(IOException e){}
			}
		}
	}
	
}
