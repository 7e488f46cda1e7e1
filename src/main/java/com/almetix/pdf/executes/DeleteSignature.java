/*
 * Removes signature fields and their widget annotations from a PDF being stamped, either every one
 * or only the last one, which can be checked against a key serial first. execute reads the
 * AcroForm Fields array and runs delAll or delLastOne according to delSignType. It then marks the
 * form and catalog as changed and removes this object from the list passed to
 * setKGHummderExecutes, so that list must be set before execute runs. The default mode deletes
 * all; either deleteLastOne overload switches to the last-one mode. For the last-one check,
 * parseKgProperty or parseISP turns a field's KGPROPERTY or ISP stream into a JSONObject whose
 * keySN is compared with keysn.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorException;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;

/**
 * 删除签批
 */
public class DeleteSignature extends KGExecute {
	/**
	 * Compared with the keySN read from the last signature's property stream, but only when
	 * hasParam is true.
	 */
	private String keysn;


    private enum DelSignType {
        DELALL,  //删除所有
        DELLASTONE //删除最后一个
    }
    /**
     * Shared list of pending executes; execute removes this instance from it, so it must be
     * non-null by then.
     */
    private List<KGExecute> exes = null;
    /**
     * 删除的类型
     */
    private DelSignType delSignType = DelSignType.DELALL;

    /**
     * True only after deleteLastOne(String), so deleteLastOne() deletes the last signature without
     * any owner check.
     */
    private boolean  hasParam;

    public void execute(PdfReader pdfReader, PdfStamper pdfStamper,
                        int pagen) throws DocumentException, IOException {
        // A document with no AcroForm is left untouched, apart from this object still being
        // removed from exes.
        PdfDictionary acroForm = pdfReader.getAcroForm();
        if (acroForm != null) {
            PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
            try {
                if (delSignType == DelSignType.DELLASTONE) {
                    delLastOne(fields,pdfReader,pdfStamper);
                }else if(delSignType == DelSignType.DELALL){
                	delAll(pdfReader,pdfStamper,fields);
                }else{
                	throw new KGErrorException("不支持该删除类型！");
                }
            } catch (Exception e1) {
            	// Any failure, including a keySN mismatch raised as KGErrorException, reaches
            	// callers wrapped in a RuntimeException.
            	throw new RuntimeException(e1);
    		}
            
            // Marking the form and catalog makes the stamper write the edited Fields array into
            // its output.
            pdfStamper.markUsed(acroForm);
            pdfStamper.markUsed(pdfReader.getCatalog());
        }
        exes.remove(this);
    }


	//删除所有
    public void delAll(PdfReader pdfReader,PdfStamper pdfStamper,PdfArray fields){
    	//AcroForm中的签批
		for (int i = fields.size() -1; i>=0;) {
			PdfDictionary annot = fields.getAsDict(i);
			if (!PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {
				i--;
				continue;
			}
			// Post-decrement both drops the field and moves to the previous index, standing in for
			// the loop's empty update clause.
			fields.remove(i--);
			PdfString t = annot.getAsString(PdfName.T);
			PdfDictionary page = annot.getAsDict(PdfName.P);
			// A field without a P page entry is matched to widgets by its T name on every page
			// instead.
			if(page == null && t != null){
				delAllSigWithT(pdfReader,pdfStamper,t);
			}
			PdfArray annots = page == null ? null : page.getAsArray(PdfName.ANNOTS);
			if(annots == null){
				continue;
			}

			// Each delAllSigWithT call removes at most one match per page, so it is repeated once
			// per entry in the page's Annots array to clear several widgets sharing the name.
			for (int k = 0; k < annots.size(); k++) {
				if(t!=null){
					delAllSigWithT(pdfReader,pdfStamper,t);
				}
					
			}
		}
    	
    }
	/**
	 * 删除这个统一码下的签批
	 * @param pdfReader
	 * @param pdfStamper
	 * @param t
	 */
    public void  delAllSigWithT(PdfReader pdfReader,PdfStamper pdfStamper,PdfString t){
    	// Pages are 1-based in PdfReader. On each page only the first annotation whose T string
    	// equals t is removed, then break moves on to the next page.
    	for (int k = 1; k <= pdfReader.getNumberOfPages(); k++) {
			PdfDictionary page = pdfReader.getPageN(k);
			PdfArray annots = page.getAsArray(PdfName.ANNOTS);
			if(annots == null){
				continue;
			}
			for (int j = 0; j < annots.size(); j++) {
				PdfDictionary annot = annots.getAsDict(j);
				PdfString annotT =  annot.getAsString(PdfName.T);
				if(annotT!=null && t.toString().equals(annotT.toString())){
					
					// j-- offsets the removal; the break right after makes it matter only for
					// consistency.
					annots.remove(j--);//删除这条数据
					pdfStamper.markUsed(annots);
					pdfStamper.markUsed(page);
					break;
				}
			}
		}
    	
    }
    
    //删除最后一个
    public void delLastOne(PdfArray fields,PdfReader pdfReader,PdfStamper pdfStamper) throws IOException, org.dom4j.DocumentException, KGErrorException {
    	// A form without a Fields array has nothing to delete.
    	if(fields == null){
        	return;
        }
		//同一个签批可能出现在多个位置，按V对象的引用号一并删除
        int vRefNumber = -1;
		Map<Integer,Integer> map  = new HashMap<Integer,Integer>();
        // Scanning from the end makes the first signature met the last one in the array. For
        // example, with Fields [text, sigB(V 12 0 R), sigC(V 12 0 R)], sigC is checked and removed
        // first, then sigB goes too because its V has the same object number 12.
        for (int i = fields.size() -1; i>=0; i--) {
			PdfDictionary annot = fields.getAsDict(i);
			if (!PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {
				continue;
			}
			
			//查找指定的签批
            int annotRefNumber = annot.getIndRef().getNumber();
            if( vRefNumber == -1){
            	PRStream kgpropertyStream = (PRStream) annot.getAsStream(new PdfName("KGPROPERTY"));
            	PRStream ispStream = (PRStream) annot.getAsStream(new PdfName("ISP"));
            	// A last signature with neither property stream is refused with the same message
            	// as an owner mismatch.
            	if(kgpropertyStream == null && ispStream ==null){
            		 throw new KGErrorException("删除失败：文档中的最后一个印章不是该keysn用户加盖！");
            	}else{
                    JSONObject obj = null;
            		if(kgpropertyStream!=null){
            			obj = parseKgProperty(kgpropertyStream);
            		}else{
            			obj = parseISP(ispStream);
            		}
            		if(hasParam){
            			// Objects.equals means deleteLastOne(null) matches only a signature whose
            			// keySN is absent.
            			if(!Objects.equals(obj.getString("keySN"), keysn)){
            				throw new KGErrorException("删除失败：文档中的最后一个印章不是该keysn用户加盖！");
            			}
            		}
                   PdfDictionary vDic  = annot.getAsDict(PdfName.V);
                   vRefNumber = vDic.getIndRef().getNumber();
                   fields.remove(i);
                   map.put(annotRefNumber, -1);
            	}
               
            }else{
            	//获取章的V对象
            	PdfDictionary vDic  = annot.getAsDict(PdfName.V);
            	if(vDic == null){
            		continue;
            	}else{
            		int currentVRefNumber = vDic.getIndRef().getNumber();
            		if( vRefNumber == currentVRefNumber){
            			 fields.remove(i);
            			 map.put(annotRefNumber, -1);
            		}
            	}
            }
        }
        
        // Second pass: removes every page annotation whose object number was collected above,
        // deleting each number from the map once matched; only pages that changed are marked used.
        for (int k = 1; k <= pdfReader.getNumberOfPages(); k++) {
			PdfDictionary page = pdfReader.getPageN(k);
			PdfArray annots = page.getAsArray(PdfName.ANNOTS);
			if ((annots == null)) {
				continue;
			}
			boolean remove=false;
			for (int j = 0; j < annots.size(); j++) {
				PdfDictionary annot = annots.getAsDict(j);
				int refNumber = annot.getIndRef().getNumber();
				if(map.get(refNumber)!=null){
					remove=true;
					map.remove(refNumber);
					annots.remove(j--);//删除这条数据
					continue;
				}
				
			}
			if(remove){
				pdfStamper.markUsed(annots);
				pdfStamper.markUsed(page);
			}
			
		}
    }
    
    
    
    

    // 解析KGPROPERTY流中的印章属性
    public JSONObject parseKgProperty(PRStream kgPropertyStream) throws IOException, org.dom4j.DocumentException {
        JSONObject sealObj = new JSONObject();
        // The stream text is decoded with a custom base64 alphabet, RC4-decrypted with a fixed
        // key, and read as UTF-8 XML.
        byte[] bys = PdfReader.getStreamBytes(kgPropertyStream);
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
        byte[] encrypted = base64.decode(new String(bys));
        RC4Engine rc4_engine = new RC4Engine();
        KeyParameter keyParameter = new KeyParameter("www.vendor.example".getBytes());
        // false selects decryption mode; RC4 yields the same keystream either way.
        rc4_engine.init(false, keyParameter);
        byte[] decrypted = new byte[encrypted.length];
        rc4_engine.processBytes(encrypted, 0, encrypted.length, decrypted, 0);
        rc4_engine.reset();
        String kgProperty = new String(decrypted, "UTF-8");
        // The first 39 characters are dropped before the remainder is parsed as XML.
        kgProperty =  kgProperty.substring(39);
        Document document = DocumentHelper.parseText(kgProperty);
  	  	// Each XPath must match, because getText is called straight on the selected node.
  	  	sealObj.put("appName", document.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
  	  	sealObj.put("keySN", document.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
  	  	sealObj.put("userName", document.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
  	  	sealObj.put("unitName", document.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
  	  	sealObj.put("signSN", document.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
  	  	sealObj.put("signName", document.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
  	  	// createTime is always set to an empty string here.
  	  	sealObj.put("createTime", "");
        return sealObj;
  	  	
    }

    //iWebPDF 2015+ 的属性保存在ISP这个流中
    public JSONObject parseISP(PRStream ispStream) throws IOException, org.dom4j.DocumentException {
    	JSONObject sealObj = new JSONObject();
    	byte[] bys = PdfReader.getStreamBytes(ispStream);
    	KGBase64 base64 = new KGBase64();
        // Decoded with KGBase64's default alphabet; the text is read as GBK, not UTF-8.
        byte[] temp = base64.decode(new String(bys));
    	String ispstr = new String(temp,"GBK");
    	String[] ispArray = ispstr.split(";");
    	Map<String,String> map = new HashMap<String,String>();
    	// Each ';'-separated item is split at its first ':' into key and value, so every item must
    	// contain a colon. "SignatureKeySN:A1;SignatureUser:x" yields {SignatureKeySN=A1,
    	// SignatureUser=x}.
    	for(String kv:ispArray){
    		int idx = kv.indexOf(':');
    	    map.put(kv.substring(0,idx), kv.substring(idx+1));
    	}
    	
    	// Keys missing from the stream give null values, and appName then ends in "null".
    	sealObj.put("appName", "iWebPDF 2015+ " + map.get("SignatureApp"));
    	sealObj.put("keySN",map.get("SignatureKeySN"));
    	sealObj.put("userName",map.get("SignatureUser"));
    	sealObj.put("unitName",map.get("SignatureUnit"));
    	sealObj.put("signSN",map.get("SignatureSN"));
    	sealObj.put("signName", map.get("SignatureName"));
    	sealObj.put("createTime", "");
        return sealObj;
  	  	
    }

    @Override
    public void setKGHummderExecutes(List<KGExecute> exes) {
        this.exes = exes;
    }

	/**
	 * Switches to last-one mode and enables the keySN check against the given serial.
	 */
	public void deleteLastOne(String keysn) {
		this.delSignType = DelSignType.DELLASTONE;
		this.keysn = keysn;
		this.hasParam = true;
	}
	
	public void deleteLastOne(){
		this.delSignType = DelSignType.DELLASTONE;
		this.hasParam =false;
	}
	
}
