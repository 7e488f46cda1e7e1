/*
 * Gets a timestamp for a seal from a message server and copies the reply fields into the caller's
 * map under fixed keys.
 */
package com.almetix.pdf.executes.electronicseal;

import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.executes.PdfElectronicSeal;

import java.util.Map;

/**
 * 描述：使用时间戳服务器（无证书）
 */
public class KGElecTsaByServer implements PdfElectronicSeal.IBaseinfo {

    /**
     * Target of the request; it must be set before invoke is called.
     */
    private String url;

    @Override
    public void invoke(Map<String,String> map, PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        KGBase64 base64=new KGBase64();
        // Only the first 16 characters of the hash are sent, base64-encoded; a hash shorter than
        // 16 characters throws StringIndexOutOfBoundsException.
        String needSignData=base64.encode(hash.substring(0,16).getBytes());

        IMsgServer imsgServer=new IMsgServer();
        imsgServer.SetMsgByName("OPTION","GETTIMESTAMP");
        imsgServer.SetMsgByName("NEEDSIGNDATA",needSignData);

        KGHttpUtils httpUtils=new KGHttpUtils();
        httpUtils.sendPacktToServer(this.url,imsgServer);

        // The reply fields are read back from the same message object the request was sent with.
        String signedData = imsgServer.GetMsgByName("SIGNEDDATA");
        String serverdatetime=imsgServer.GetMsgByName("SERVERDATETIME");
        String serverdatetimeext=imsgServer.GetMsgByName("SERVERDATETIMEEXT");
        String certdata = imsgServer.GetMsgByName("CERTDATA");

        map.put("TimeStampSignedData", signedData);
        map.put("TimeStampTime", serverdatetime);
        map.put("ServerdatetimeExt", serverdatetimeext);
        map.put("TimeStampCertData", certdata);
        //时区差8小时
        map.put("TimeStampExtparam", "28800000");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
