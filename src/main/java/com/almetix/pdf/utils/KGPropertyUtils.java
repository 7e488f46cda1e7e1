/*
 * Fills an XML template from the classpath with signer details, then RC4-encrypts it and
 * Base64-encodes it into one string. It also records how many signatures the PDF already holds.
 * Placeholders of the form @name@ are replaced by plain text substitution. If the template
 * resource is not found, the method returns null. Read errors are rethrown unchecked, and the
 * stream and buffer are closed in the finally block either way.
 */
package com.almetix.pdf.utils;

import com.KGitextpdf.text.pdf.AcroFields;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.util.IOUtils;
import com.almetix.encrypt.ARCFour;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfSignature4KG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class KGPropertyUtils {
    public static String getKGProperty(PdfReader pdfReader, String keySN, String userName,String unitName,String signSN,String signName, String signatureType,String mac,String ip,String scanStamp,String scanUserId,String scanUserName) {
        InputStream in = null;
        KGBase64 base64 = new KGBase64();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        String kgProperty = null;
        try {
            in = PdfSignature4KG.class.getResourceAsStream("/com/almetix/pdf/resources/KGProperty.xml");
            if (in != null) {
                byte[] buff = in.readAllBytes();
                String property = new String(buff, "UTF-8");
                // Stays "0" when the PDF has no AcroFields; otherwise it is the count of signature
                // names, so a document with two signed fields gives "2".
                String index = "0";
                AcroFields acroFields = pdfReader.getAcroFields();
                if(acroFields != null){
                	ArrayList<String> names = acroFields.getSignatureNames();
                	index = String.valueOf(names.size());
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("@index@", index);
                map.put("@IP@", ip);
                map.put("@MAC@", mac);
                map.put("@userName@", userName);
                map.put("@unitName@", unitName);
                map.put("@signName@", signName);
                map.put("@keySN@", keySN);
                map.put("@signSN@", signSN);
                map.put("@signatureType@", signatureType);
                map.put("@scanStamp@", scanStamp);
                map.put("@scanUserId@", scanUserId);
                map.put("@scanUserName@", scanUserName);
                // HashMap iteration order is unspecified, which matters only if one value itself
                // contains another placeholder token.
                Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
                while(iterator.hasNext()){
                    Entry<String, String> entry = iterator.next();
                    String value = entry.getValue();
                    // String.replace rejects a null replacement with a NullPointerException, so
                    // missing values become empty strings.
                    if(value == null){
                        value = "";
                    }
                    property = property.replace(entry.getKey(), value);
                }
                // RC4-encrypt the filled template, then encode it with the custom Base64 alphabet
                ARCFour rc4 = new ARCFour();
                // getBytes() here uses the platform default charset to build the key.
                rc4.setKey("www.vendor.example".getBytes());
                rc4.write(property.getBytes("UTF-8"), byteArrayOutputStream);
                // Changes the table only on this local encoder instance.
                base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
                kgProperty = base64.encode(byteArrayOutputStream.toByteArray());
            }
        } catch (IOException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException(e);
        } finally {
            IOUtils.close(in);
            IOUtils.close(byteArrayOutputStream);
        }
        return kgProperty;
    }
}
