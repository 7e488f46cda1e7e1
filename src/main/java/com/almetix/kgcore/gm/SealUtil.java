/*
 * Parses a DER-encoded electronic seal into a SealGM. getSealInfo reads one ASN.1 object and
 * passes it to parse. parse reads the header version first, because it decides where the maker
 * certificate, the algorithm and the signature sit. It then walks the property by element type
 * rather than by position, so one loop serves both layouts, and it checks the shape of the picture
 * without keeping it. Bad casts, missing elements and argument errors all come out as IOException.
 */
package com.almetix.kgcore.gm;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DERUTCTime;

/**
 * 国密电子印章（SESeal）解析
 * <pre>
 * 版本4：SEQ{ esealInfo, OCTET STRING 制章人证书, OID 签名算法, BIT STRING 签名值 }
 * 版本2：SEQ{ esealInfo, SEQ{ OCTET STRING 制章人证书, OID 签名算法, BIT STRING 签名值 } }
 * esealInfo：SEQ{ header SEQ{"ES", 版本号, 厂商标识}, esID, property, picture [, extDatas] }
 * property（版本4）：SEQ{ 类型, 名称, 证书列表类型, SEQ OF OCTET STRING 证书列表, 制章日期, 有效起始, 有效结束 }（GeneralizedTime）
 * property（版本2）：SEQ{ 类型, 名称, SEQ OF OCTET STRING 证书列表, 制章日期, 有效起始, 有效结束 }（UTCTime）
 * picture：SEQ{ 图片类型, 图片数据, 宽度, 高度 }
 * </pre>
 */
public class SealUtil {

    /**
     * 解析电子印章，版本号取自印章头
     * @param eseal 电子印章（DER编码）
     * @return 印章信息
     * @throws IOException 不是ASN.1数据、结构错误或版本不支持
     */
    public static SealGM getSealInfo(byte[] eseal) throws IOException {
        ASN1Primitive obj;
        // Only the first object is read, so any bytes after it are ignored. The stream is closed
        // in finally even when readObject throws.
        ASN1InputStream in = new ASN1InputStream(eseal);
        try {
            obj = in.readObject();
        } finally {
            in.close();
        }
        // readObject returns null when there is no object to read, which is reported as empty seal
        // data.
        if (obj == null) {
            throw new IOException("电子印章数据为空！");
        }
        try {
            // A top-level object that is not a sequence fails this cast and is reported as a
            // structure error.
            return parse((ASN1Sequence) obj);
        } catch (ClassCastException e) {
            throw new IOException("电子印章结构错误！", e);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("电子印章结构错误！", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("电子印章结构错误！", e);
        } catch (ParseException e) {
            throw new IOException("电子印章时间格式错误！", e);
        }
    }

    private static SealGM parse(ASN1Sequence seal) throws IOException, ParseException {
        SealGM sealGM = new SealGM();
        ASN1Sequence esealInfo = (ASN1Sequence) seal.getObjectAt(0);

        // 印章头：版本号
        ASN1Sequence header = (ASN1Sequence) esealInfo.getObjectAt(0);
        // The version is the second header element. It is read before anything else because it
        // picks the signature layout below.
        int version = ((DERInteger) header.getObjectAt(1)).getValue().intValue();
        sealGM.setVersion(version);

        // 签名信息
        if (version == 4) {
            // In version 4, the certificate, the algorithm and the signature sit directly in the
            // outer sequence at indexes 1, 2 and 3.
            sealGM.setCert(((ASN1OctetString) seal.getObjectAt(1)).getOctets());
            sealGM.setSignatureAlgorithm(((DERObjectIdentifier) seal.getObjectAt(2)).getId());
            sealGM.setSignData(((DERBitString) seal.getObjectAt(3)).getBytes());
        } else if (version == 2) {
            // In version 2, the same three items sit in a nested sequence at index 1 of the outer
            // sequence.
            ASN1Sequence signInfo = (ASN1Sequence) seal.getObjectAt(1);
            sealGM.setCert(((ASN1OctetString) signInfo.getObjectAt(0)).getOctets());
            sealGM.setSignatureAlgorithm(((DERObjectIdentifier) signInfo.getObjectAt(1)).getId());
            sealGM.setSignData(((DERBitString) signInfo.getObjectAt(2)).getBytes());
        } else {
            throw new IOException("不支持的电子印章版本：" + version);
        }

        // 印章标识
        sealGM.setEsId(((ASN1String) esealInfo.getObjectAt(1)).getString());

        // 印章属性：类型、名称之后依次为（证书列表类型）、证书列表、制章日期、有效起始、有效结束
        ASN1Sequence property = (ASN1Sequence) esealInfo.getObjectAt(2);
        // Name is the second property element, and any ASN.1 string type is accepted for it.
        sealGM.setSealName(((ASN1String) property.getObjectAt(1)).getString());
        List<Date> dates = new ArrayList<Date>();
        sealGM.setCertList(new ArrayList<byte[]>());
        // The walk starts after type and name. A sequence is taken as the certificate list and a
        // time value as a date; anything else, such as the version-4 list type, is skipped. If
        // more than one sequence appears, the last one replaces the others.
        for (int i = 2; i < property.size(); i++) {
            ASN1Encodable item = property.getObjectAt(i);
            if (item instanceof ASN1Sequence) {
                ASN1Sequence certs = (ASN1Sequence) item;
                List<byte[]> certList = new ArrayList<byte[]>();
                for (int j = 0; j < certs.size(); j++) {
                    certList.add(((ASN1OctetString) certs.getObjectAt(j)).getOctets());
                }
                sealGM.setCertList(certList);
            } else if (item instanceof DERGeneralizedTime) {
                dates.add(((DERGeneralizedTime) item).getDate());
            } else if (item instanceof DERUTCTime) {
                // getAdjustedDate gives two-digit UTC years their century before converting them.
                dates.add(((DERUTCTime) item).getAdjustedDate());
            }
        }
        // Exactly three time values are required, whichever of the two time types they use; any
        // other count is rejected.
        if (dates.size() != 3) {
            throw new IOException("电子印章属性中的时间信息错误！");
        }
        sealGM.setCreateDate(dates.get(0));
        sealGM.setValidStart(dates.get(1));
        sealGM.setValidEnd(dates.get(2));

        // 印章图片：不保留，结构（类型、数据、宽、高）照样检查
        ASN1Sequence picture = (ASN1Sequence) esealInfo.getObjectAt(3);
        // Each Class.cast throws ClassCastException on a wrong element type, which getSealInfo
        // reports as a structure error; the cast results are discarded.
        ASN1String.class.cast(picture.getObjectAt(0));
        ASN1OctetString.class.cast(picture.getObjectAt(1));
        DERInteger.class.cast(picture.getObjectAt(2));
        DERInteger.class.cast(picture.getObjectAt(3));
        return sealGM;
    }
}
