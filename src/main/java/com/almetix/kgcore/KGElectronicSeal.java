/*
 * Builds a SealInformation either from a local JSON key file or from the signature server,
 * depending on which constructor ran. If keyPath is set the file is used: the SHA-256 hex of the
 * password must match the file's "password" field, and seals[sealNumb] is picked. Otherwise a
 * GETSEAL packet is sent with KEYSN, an optional PASSWORD, INDEX or SIGNNAME, an optional SEALTYPE
 * and SERVERTYPE, and the reply fields are read. Both paths Base64-decode the image and copy the
 * same ten fields. setSealType only affects the server path and must come before getSeal.
 */
package com.almetix.kgcore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 电子印章：从印章密钥文件或签章服务器获取
 */
public class KGElectronicSeal {

    private String keyPath;
    /**
     * Zero-based index into the key file's seals array.
     */
    private int sealNumb;
    private String url;
    private KGServerTypeEnum serverType;
    private String keySN;
    private String password;
    private String signName;
    /**
     * Integer so that null means no index was given, in which case SIGNNAME is sent instead.
     */
    private Integer index;
    private KGSealTypeEnum sealType;

    /**
     * @param keyPath 印章密钥文件
     * @param sealNumb 印章序号，从0开始
     * @param sealPwd 印章密码
     */
    public KGElectronicSeal(String keyPath, int sealNumb, String sealPwd) {
        this.keyPath = keyPath;
        this.sealNumb = sealNumb;
        this.password = sealPwd;
    }

    public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
        this.url = url;
        this.serverType = type;
        this.keySN = keySN;
        this.password = password;
        this.signName = signName;
    }

    public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN, String password, int index) {
        // Delegates with a null signName and then sets index, so INDEX replaces SIGNNAME in the
        // request.
        this(url, type, keySN, password, (String) null);
        this.index = index;
    }

    public void setSealType(KGSealTypeEnum sealType) {
        this.sealType = sealType;
    }

    public SealInformation getSeal() {
        // Only the key-file constructor sets keyPath, so the constructor used decides the source.
        return keyPath != null ? getSealFromKeyFile() : getSealFromServer();
    }

    private SealInformation getSealFromKeyFile() {
        JSONObject key;
        try {
            key = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KGServerInterfaceErrorException("读取印章密钥文件失败：" + e.getMessage());
        }
        // A null password is rejected before hashing, and the stored value must equal the
        // lowercase hex that Hex.toHexString produces.
        if (password == null || !sha256Hex(password).equals(key.getString("password"))) {
            throw new KGServerInterfaceErrorException("印章密码错误！");
        }
        JSONArray seals = key.getJSONArray("seals");
        // Rejects a negative index, a missing array and an index at or past the end; for example
        // three seals accept 0 to 2.
        if (sealNumb < 0 || seals == null || sealNumb >= seals.size()) {
            throw new KGServerInterfaceErrorException("印章序号不存在：" + sealNumb);
        }
        JSONObject seal = seals.getJSONObject(sealNumb);
        KGBase64 base64 = new KGBase64();
        SealInformation info = new SealInformation();
        info.setKeySN(key.getString("keySN"));
        info.setSignSN(seal.getString("signSN"));
        info.setImgSignName(seal.getString("signName"));
        info.setImgUserName(seal.getString("userName"));
        info.setImgUnitName(seal.getString("unitName"));
        info.setImgFileExt(seal.getString("imgFileExt"));
        info.setImgWidth(seal.getString("imgWidth"));
        info.setImgHeight(seal.getString("imgHeight"));
        info.setImgValue(base64.decode(seal.getString("imgValue")));
        info.setSealData(seal.getString("sealData"));
        return info;
    }

    private SealInformation getSealFromServer() {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "GETSEAL");
        msgServer.SetMsgByName("KEYSN", keySN);
        // A null password leaves PASSWORD out of the packet entirely.
        if (password != null) {
            msgServer.SetMsgByName("PASSWORD", password);
        }
        if (index != null) {
            msgServer.SetMsgByName("INDEX", String.valueOf(index));
        } else {
            msgServer.SetMsgByName("SIGNNAME", signName);
        }
        if (sealType != null) {
            msgServer.SetMsgByName("SEALTYPE", sealType.name());
        }
        // SERVERTYPE is always put, with a null value when no type was given.
        msgServer.SetMsgByName("SERVERTYPE", serverType == null ? null : serverType.name());
        // The call replaces the packet's fields with the reply's fields and throws unless STATUS
        // is "0", so the reads below only see a successful reply.
        new KGHttpUtils().sendPacktToServer(url, msgServer);

        SealInformation info = new SealInformation();
        // KEYSN is taken from the reply, not from the value sent.
        info.setKeySN(msgServer.GetMsgByName("KEYSN"));
        info.setSignSN(msgServer.GetMsgByName("SIGNSN"));
        info.setImgSignName(msgServer.GetMsgByName("SIGNNAME"));
        info.setImgUserName(msgServer.GetMsgByName("USERNAME"));
        info.setImgUnitName(msgServer.GetMsgByName("UNITNAME"));
        info.setImgFileExt(msgServer.GetMsgByName("IMGEXT"));
        info.setImgWidth(msgServer.GetMsgByName("IMGWIDTH"));
        info.setImgHeight(msgServer.GetMsgByName("IMGHEIGHT"));
        info.setImgValue(new KGBase64().decode(msgServer.GetMsgByName("IMGVALUE")));
        info.setSealData(msgServer.GetMsgByName("SEALDATA"));
        return info;
    }

    /**
     * Lowercase hex of the SHA-256 of the text's UTF-8 bytes.
     */
    private static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Hex.toHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
