/*
 * Stamps one page with an identifier line and, optionally, seal images that also work as clickable
 * links. All drawing goes into a page-sized template. The template becomes a form XObject,
 * registered in the page's resources under the first free X<n> name. Link annotations with the
 * same rectangles are added to the page's annotation array. The existing content is wrapped in q
 * ... Q and followed by a stream that paints the form, so graphics-state changes in the original
 * content cannot shift the overlay.
 */
package com.almetix.pdf.executes.customize.yunqian;

import com.KGitextpdf.text.BaseColor;
import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.BaseFont;
import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PdfAction;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfGState;
import com.KGitextpdf.text.pdf.PdfIndirectObject;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.PdfTemplate;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PdfLinkAndText extends KGExecute{

	/**
	 * Text drawn on every page that is handled, placed at offset (x, y) from the top-left corner.
	 */
	private String envelopeid;
	
	/*key:页数 value：该页文字印章列表*/
	private Map<Integer,List<KGLink>> links=null;
	
	/**
	 * Built on the first execute and then reused for every later page; calling setFont before that
	 * first call replaces the default.
	 */
	private  BaseFont font=null;
	
	private float x=20;
	/**
	 * Measured down from the top edge: with a page height of 842 and y = 25, the text baseline
	 * sits at 817.
	 */
	private float y=25;
	
	public PdfLinkAndText(String envelopeid,Map<Integer,List<KGLink>> links)
	{
		this.envelopeid=envelopeid;
		this.links=links;
	}
	
	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		
		PdfDictionary pageDic = pdfReader.getPageN(pagen);
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		
		if(font==null)
		{
			font = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);	
		}
		/* 
		 * 添加PDF文档水印操作开始 
		 */  

		PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), pageRect.getWidth(), pageRect.getHeight());
		// 开始写入文本  
		template.beginText();  
		// 设置字体和大小  
		template.setFontAndSize(font, 10);  // 设置字体及字号
		// 设置字体颜色  
		template.setColorFill(BaseColor.BLACK);
		// Alignment 0 is left-aligned, so the string starts exactly at x.
		template.showTextAligned(0, envelopeid, x, pageRect.getHeight()-y, 0);  
		// 参数：对齐方式（左对齐），显示的内容，x轴，y轴，旋转角度  
		template.endText();
		
        if(links!=null)
        {
        	List<KGLink> kgLinks = links.get(pagen);
        	if(kgLinks!=null)
        	{
        		// Links are added to the page's existing annotation array, which is created here
        		// if the page has none.
        		PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
                if (annots == null) {
                    annots = new PdfArray();
                    pageDic.put(PdfName.ANNOTS, annots);
                }
        		for(KGLink link:kgLinks)
        		{
        			/*公章*/
        			Image image = link.getImage();
        			Rectangle linkRect = link.getRect();
        			// Stretching the image to the link rectangle makes the visible seal and the
        			// clickable area coincide.
        			image.scaleAbsolute(linkRect.getWidth(), linkRect.getHeight());
    				image.setAbsolutePosition(linkRect.getLeft(), linkRect.getBottom());
    				PdfGState gstate = new PdfGState();
    				// Multiply blending lets page content show through light parts of the seal
    				// image; the state stays set on the template for each later image.
    				gstate.setBlendMode( PdfGState.BM_MULTIPLY );
    				template.setGState(gstate); 
    				template.addImage(image);
    				
    				PdfAction action = new PdfAction(link.getUrl());
    				PdfAnnotation annot = PdfAnnotation.createLink(pdfStamper.getWriter(), linkRect, PdfAnnotation.HIGHLIGHT_INVERT, action);
    				annot.put(PdfName.BORDER, new PdfArray(new int[]{0,0,0}));
    				 
    				annots.add(annot);
    				 
        		}
        	}
        	
        }
        
        // Turns the finished template into a stream object in the output, which the page's XObject
        // resources then reference below.
        PdfStream pdfStream = com.KGitextpdf.text.pdf.PdfTemplateAccess.getFormXObject(template, 0);
        PdfIndirectObject formXObjectRef = pdfStamper.getWriter().addToBody(pdfStream);
        
        PdfDictionary resources = pageDic.getAsDict(PdfName.RESOURCES);
        if (resources == null) {
        	resources = new PdfDictionary();
        	pageDic.put(PdfName.RESOURCES, resources);
        }
        
        PdfDictionary xobject = resources.getAsDict(PdfName.XOBJECT);
        if (xobject == null) {
        	xobject = new PdfDictionary();
        	resources.put(PdfName.XOBJECT, xobject);
        }

        // Tries X1, X2, ... until a name is free, so an existing XObject is never replaced; if X1
        // and X2 are taken, the form becomes X3.
        int index = 1;
        while (xobject.get(new PdfName("X" + index)) != null) {
        	index++;
        }
        String name = "X" + index;
        xobject.put(new PdfName(name), formXObjectRef.getIndirectReference());
       
        // The leading newline keeps this stream apart from the last token of the previous one; Q
        // closes the q prepended before the original content, and the inner q ... Q isolates the
        // form's own drawing.
        String content = "\nQ q /" + name + " Do Q";
        PdfStream contentStream = new PdfStream(content.getBytes());
        PdfIndirectObject contentRef = pdfStamper.getWriter().addToBody(contentStream);
        PdfObject contents = pageDic.get(PdfName.CONTENTS);
        // Turns Contents into a direct array when it is missing or refers to an array, so the
        // branch below can prepend and append to it.
        if (contents == null || !contents.isArray() && PdfReader.getPdfObject(contents).isArray()) {
            contents = contents == null ? new PdfArray() : new PdfArray((PdfArray) PdfReader.getPdfObject(contents));
            pageDic.put(PdfName.CONTENTS, contents);
        }
        
        if (contents.isArray()) {
            PdfArray pdfArray = (PdfArray) contents;
            pdfArray.addFirst(pdfStamper.getWriter().addToBody(new PdfStream("q\n".getBytes())).getIndirectReference());
            pdfArray.add(contentRef.getIndirectReference());
            
        }else if(contents.isIndirect()){
        	PdfArray pdfArray = new PdfArray();
        	
        	PdfStream s = new PdfStream("q\n".getBytes());
        	PdfIndirectObject sRef = pdfStamper.getWriter().addToBody(s);
        	pdfArray.add(sRef.getIndirectReference());
        	
            PRIndirectReference ref = (PRIndirectReference) contents;
            pdfArray.add(ref);
            
            pdfArray.add(contentRef.getIndirectReference());
            pageDic.put(PdfName.CONTENTS, pdfArray);
        }
        
        // Flags the edited dictionaries as changed so the stamper writes them to the output.
        pdfStamper.markUsed(xobject);
        pdfStamper.markUsed(resources);
        pdfStamper.markUsed(pageDic);
	}
	

	public BaseFont getFont() {		return font;	}
	public void setFont(BaseFont font) {		this.font = font;	}
	
	/**
	 * Both values are in points; y counts from the top of the page, not the bottom.
	 */
	public void setXY(float x ,float y )
	{
		this.x=x;
		this.y=y;
	}

}
