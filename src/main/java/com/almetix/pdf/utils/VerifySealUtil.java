/*
 * Verifies an electronic signature over a document, together with the seal embedded in it, and
 * throws an exception at the first failed check instead of returning a status.
 * verifySignatureStructure stores the signature info and the caller's digest in fields, then runs
 * a fixed chain of checks. The chain is: ASN.1 structure checks, an SM2 check of the signature
 * value against the signer certificate, a certificate-list match (version 4 only), the seal's own
 * checks via verifySeal, the signing time against certificate validity, a digest comparison and,
 * for version 4, an optional timestamp check. The fields version, Sm2 and errorCode are shared and
 * rewritten during a run, so concurrent runs on one instance would overwrite each other's state.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGElecDigitalSigVerifyException;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.signinter.TimeStampValidInter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * @Description  电子签章合法性验证
 * 1、电子印章的结构体完整性
 * 2、电子印章的签名值
 * 3、电子印章制章人证书合法性
 * 4、电子签章哈希值
 * 5、电子签章签名值
 * 6、电子章签名人证书合法性
 */
public class VerifySealUtil {

    /**
     * Chooses the algorithm in checkSigndata: true selects SM2 and false selects the JCA
     * SHA1withRSA path. checkAlgorithm rewrites it from each seal before checkSigndata reads it.
     */
    private boolean  Sm2 = true;
    /**
     * verifySignatureStructure sets this from the signature header. asn1SealComplete and
     * verifySeal then overwrite it with the embedded seal's header version, so cerValid and
     * checkStamp read the seal's version.
     */
    private int version;
    /**
     * Holds the last failing structure rule: 1–3 and 10 come from asn1Complete, 4–9 from
     * asn1SealComplete. It is set only on failure, never reset, and is reported in the structure
     * exception message.
     */
    private int errorCode = 0;
    private SignSealInfo sealinfo;
    /**
     * Compared byte for byte with the stored hash. If both are null, Arrays.equals treats them as
     * equal.
     */
    private byte[] newDigest;
    private TimeStampValidInter timeStampValidInter;


    public int getVersion() {
        return version;
    }
    /**
     * A value set here is replaced on the next verifySignatureStructure call.
     */
    public void setVersion(int version) {
        this.version = version;
    }
    public SignSealInfo getSealinfo() {
        return sealinfo;
    }
    public void setSealinfo(SignSealInfo sealinfo) {
        this.sealinfo = sealinfo;
    }
    public TimeStampValidInter getTimeStampValidInter() {
        return timeStampValidInter;
    }
    /**
     * When no validator is set, verifyV4 skips the timestamp check entirely.
     */
    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }



    /**
     * @Description  电子签章合法性验证：电子印章的结构体完整性+电子印章的签名值+计算电子签章结构体完整性 +电子签章签名验证值+重新计算签章hash值和版面hash值
     * @Param [signSealInfo, newDigest]
     * @return void
     */
    public void verifySignatureStructure(SignSealInfo signSealInfo, byte[] newDigest) throws IOException {

        this.sealinfo = signSealInfo;
        this.newDigest = newDigest;
        // The header version must be a numeric string; otherwise Integer.valueOf throws
        // NumberFormatException.
        this.version = Integer.valueOf(signSealInfo.getHeaderVer());

        // Only 4 takes the V4 path; every other value, not just 2, goes to verifyV2.
        if(version == 4){
            verifyV4();
        }else {
            verifyV2();
        }

    }



    /**
     * @Description   电子签章合法性验证：电子印章的结构体完整性+电子印章的签名值+计算电子签章结构体完整性 +电子签章签名验证值+重新计算签章hash值和版面hash值
     * @Param []
     * @return void
     */
    private void verifyV4() throws IOException {

        byte[] signdata = sealinfo.getSignData();
        byte[] cert = sealinfo.getCert();
        byte[] tosigndata = sealinfo.getTosignData();
        byte[] hash = sealinfo.getHash();
        byte[] sealdata = sealinfo.getSesSignature();
        ASN1Sequence sequence = ASN1Sequence.getInstance(sealdata);

//       1、电子印章的签名值   2、电子印章的结构体完整性
        if (signdata.length != 64) {
            signdata = Asn1Utils.sigDataAns1To64bit(signdata);
        }
        // The structure check runs before any cryptographic work, so malformed ASN.1 is reported
        // with errorCode. Through asn1SealComplete it also resets version to the seal's version.
        if ( !asn1Complete(sequence) ) {
            throw  new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
        }

        // Verifies tosigndata using the public key of the signer certificate carried in the
        // signature.
        if ( !sm2Verify(tosigndata, cert, signdata) ) {
            throw new KGErrorSm2VerifyException("验证签名值失败！");
        }
        // Version 4 also requires the signer certificate to appear in the seal's certificate list.
        // Any cert type other than "1" fails here.
        if( !certMatchValid() ) {
            throw new KGErrorSm2VerifyException("签章者证书与电子印章不匹配！");
        }
//        3、电子印章制章人证书合法性：验证签章时间是否在制章人证书有效期内
        verifySeal(sealinfo.getEseal());
//     4、电子签章哈希值   5、电子签章签名值
        if( !cerValid() ) {
            throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");
        }
        // The digest is compared after the certificate checks, so a tampered document signed with
        // an out-of-range certificate reports the certificate error first.
        if ( !Arrays.equals(hash, newDigest) ) {
            throw new KGErrorSm2VerifyException("验证失败，文档已被篡改！");
        }
        String timestamp = sealinfo.getTimeStamp();
        byte[] bresp = sealinfo.getTimeData();
        byte[] sign = sealinfo.getSignData();
        String signdate = sealinfo.getSignDate();
        // Runs only when both a validator and timestamp response bytes exist; otherwise version 4
        // passes without a timestamp check.
        if(timeStampValidInter != null && bresp != null){
//        6、电子签章签名人证书合法性: 验证时间戳合法性  验证签章时间是否在时间戳时间之前
            if(! (timeStampValidInter.valid(bresp,sign) && validsigndate(timestamp,signdate)) ) {
                throw new KGErrorSm2VerifyException("验证电子签章失败，验证时间戳失败！");
            }
        }

    }


    /**
     * @Description   电子签章合法性验证：电子印章的结构体完整性+电子印章的签名值+计算电子签章结构体完整性 +电子签章签名验证值+重新计算签章hash值和版面hash值
     * @Param []
     * @return void
     */
    private void verifyV2() throws IOException {

        // Same order as verifyV4, but without the certificate-list match and the timestamp check.
        byte[] signdata = sealinfo.getSignData();
        byte[] cert = sealinfo.getCert();
        byte[] tosigndata = sealinfo.getTosignData();
        byte[] hash = sealinfo.getHash();
        byte[] sealdata = sealinfo.getSesSignature();

        ASN1Sequence sequence = ASN1Sequence.getInstance(sealdata);

        //        1、电子印章的签名值   2、电子印章的结构体完整性
        if (signdata.length != 64) {
            signdata = Asn1Utils.sigDataAns1To64bit(signdata);
        }
        if ( !asn1Complete(sequence) ) {
            throw  new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
        }

        if ( !sm2Verify(tosigndata, cert, signdata) ) {
            throw new KGErrorSm2VerifyException("验证签名值失败！");
        }
//        3、电子印章制章人证书合法性
        verifySeal(sealinfo.getEseal());
//     4、电子签章哈希值   5、电子签章签名值
        if( !cerValid() ) {
            throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");
        }
        if ( !Arrays.equals(hash, newDigest) ) {
            throw new KGErrorSm2VerifyException("验证失败，文档已被篡改！");
        }
    }

    /**
     * @Description  验证签名值
     * @Param [msg, cert, signedData]
     * @return boolean
     */
    private boolean sm2Verify(byte[] msg, byte[] cert, byte[] signedData) throws IOException {
        // Parses the certificate, extracts its raw 64-byte public key and hands message, signature
        // and key to the SM2 verifier.
        TBSCertificateStructure tbsCert = getTbsCert(cert);
        byte[] pk = getPubkey(tbsCert);
        SM2 sm2 = new SM2(true);
        return sm2.Verify(msg, signedData, pk);
    }

    /**
     * @Description  获取证书 解析
     * @Param [cert]
     * @return org.kg.bouncycastle.asn1.x509.TBSCertificateStructure
     */
    private static TBSCertificateStructure getTbsCert(byte[] cert) throws IOException{
        // The certificate must be a DER SEQUENCE whose element 0 is the TBSCertificate; the outer
        // signature algorithm and value are ignored.
        ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
        return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
    }

    /**
     * @Description  获取公钥
     * @Param [tbsCert]
     * @return byte[]
     */
    private static byte[] getPubkey(TBSCertificateStructure tbsCert) {

        SubjectPublicKeyInfo subPublicKeyInfo = tbsCert
                .getSubjectPublicKeyInfo();
        byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
        byte[] pk = new byte[64];
        // Drops the first byte of the key bit string and keeps the next 64, the X and Y halves of
        // a 65-byte uncompressed point. A shorter key throws IndexOutOfBoundsException.
        System.arraycopy(pubkey,1,pk,0,64);

        return pk;
    }

    /**
     * @Description 证书类型：0：没有证书
                             1：制章者证书列表（用于识别制章者，制章者和电子印章是一对多的关系）
                             2：签章者证书（每个电子印章只有一组）
     * @Param []
     * @return boolean
     */
    private boolean certMatchValid() {
        // The list is read and sized before the type test, so a null list throws even when the
        // type is not "1".
        String certtype = sealinfo.getCertType();
        byte[] cert = sealinfo.getCert();
        DLSequence sequence = sealinfo.getCertList();
        int num = sequence.size();
        boolean flag = false;
        byte[] listedCert = null;
        // For type "1", returns true at the first listed octet string equal to the signer
        // certificate. An empty list returns false, and a non-octet-string entry fails the cast.
        if(certtype.equals("1")){
            for (int i = 0; i < num; i++) {
                listedCert =  ((DEROctetString) sequence.getObjectAt(i)).getOctets();
                flag = Arrays.equals(cert,listedCert);
                if(flag){
                    return flag;
                }
            }
            return flag;
        }else{
            //todo  处理证书类型是2的情况
            return flag;
        }
    }
    /**
     * @Description  证书有效期验证
     * @Param []
     * @return boolean
     */
    public boolean cerValid() throws IOException {
        // Takes the first 14 characters of the certificate's start and end times as yyyyMMddHHmmss
        // numbers.
        byte[] cert = sealinfo.getCert();
        ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.fromByteArray(cert);
        Certificate certificate =  Certificate.getInstance(seq);
        String certSta = certificate.getStartDate().getTime();
        String certend = certificate.getEndDate().getTime();
        String signdate = sealinfo.getSignDate();
        // Version 2 sign dates carry a two-digit year, so "20" is prefixed: "210315120000Z"
        // becomes "20210315120000Z" and then 20210315120000. Other versions must already start
        // with 14 digits.
        if(version == 2){
            signdate = "20" + signdate ;
            signdate = signdate.substring(0,14);
        }else{
            signdate = signdate.substring(0,14);
        }
        long signDate = Long.parseLong(signdate);
        long  startDate  = Long.parseLong(certSta.substring(0,14));
        long    endDate  = Long.parseLong(certend.substring(0,14));
        // Bounds are inclusive. Numeric comparison works because all three values share the same
        // width, e.g. 20200101000000 <= 20210315120000 <= 20301231235959.
        if(startDate <= signDate && endDate >= signDate){
            return true;
        }
        return false;

    }
    /**
     * @Description   验证签章时间是否在时间戳时间之前
     * @Param [time, signdate]
     * @return boolean
     */
    public  boolean validsigndate(String time,String signdate){
        // Both strings need at least 14 leading digits, or substring or parseLong throws. Equal
        // times pass: sign time 20210315120000 with the same timestamp returns true.
        String signtime = signdate.substring(0,14);
        String timestamp = time.substring(0,14);
        Long newtimestamp = Long.parseLong(timestamp);
        Long newsigntime =  Long.parseLong(signtime);
        if(newsigntime <= newtimestamp){
            return true;
        }
        return false;
    }

    /* 验证电子印章 */
    public void verifySeal(byte[] sealData) throws IOException {

        ASN1Sequence signInfo = null;
        DEROctetString certString = null;
        DERBitString signDataString = null;
        byte[] toSignData = null;
        ASN1InputStream asn1InputStream = null;


        // Element 0 of the seal is esealInfo; its element 0 is the header, which holds the ID
        // string at 0 and the version integer at 1.
        asn1InputStream = new ASN1InputStream(sealData);
        ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
        ASN1Sequence esealInfoSequence = (ASN1Sequence) sequence.getObjectAt(0);

        // 判断头标识符
        ASN1Sequence headerSequence = (ASN1Sequence) esealInfoSequence.getObjectAt(0);
        String sealID = ((ASN1String) headerSequence.getObjectAt(0)).toString();
        if (!sealID.equals("ES")) {
            throw new KGErrorSm2VerifyException("验证电子印章失败：头标识错误！");
        }
        // 读取印章版本号
        ASN1Integer version = (ASN1Integer) headerSequence.getObjectAt(1);
        // Overwrites the shared version with the seal's own version, which cerValid and checkStamp
        // read afterwards.
        this.version = version.getValue().intValue();

        // 生成待签名数据及获取签名数据
        // 版本4
        if (this.version == 4) {
            // In version 4 the cert is at element 1, the signature at 3, and the signed bytes are
            // the encoding of esealInfo alone.
            certString = (DEROctetString) sequence.getObjectAt(1);
            signDataString = (DERBitString) sequence.getObjectAt(3);
            toSignData = esealInfoSequence.getEncoded();
        }
        // 版本2
        else if (this.version == 2){
            // In version 2, element 1 holds cert, algorithm OID and signature. The signed bytes
            // are rebuilt as a DER SEQUENCE of esealInfo, cert and OID, so any encoding difference
            // makes verification fail.
            signInfo = (ASN1Sequence) sequence.getObjectAt(1);
            certString = (DEROctetString) signInfo.getObjectAt(0);
            signDataString = (DERBitString) signInfo.getObjectAt(2);

            ASN1EncodableVector toSign = new ASN1EncodableVector();
            toSign.add(esealInfoSequence);
            toSign.add(certString);
            toSign.add((ASN1ObjectIdentifier) signInfo.getObjectAt(1));
            DERSequence toSignSequence = new DERSequence(toSign);
            toSignData = toSignSequence.getEncoded();
        }else{
            throw new KGErrorSm2VerifyException("验证电子印章失败：印章版本号错误！");
        }

        // 获取证书信息
        SealGM seal = SealUtil.getSealInfo(sealData);
        String algorithm = seal.getSignatureAlgorithm();
        checkAlgorithm(algorithm);
        byte[] certBytes = seal.getCert();
        asn1InputStream = new ASN1InputStream(certBytes);
        X509CertificateStructure cert = new X509CertificateStructure(
                (ASN1Sequence) asn1InputStream.readObject());

        // 验证签名
        checkSigndata(cert, toSignData, seal.getSignData(), certBytes);
        // 验证证书有效期
        checkCert(cert, seal.getCreateDate());
        // 验证印章有效期
        checkStamp(esealInfoSequence);
    }

    // 验证签名
    private void checkSigndata(X509CertificateStructure cert,
                               byte[] toSignData, byte[] signData, byte[] certByte) throws IOException {
        // Signatures that are not 64 bytes are converted the same way as in verifyV4.
        if (signData.length != 64) {
            signData = Asn1Utils.sigDataAns1To64bit(signData);
        }
        boolean result = false;
        // The SM2 path slices the key as getPubkey does. The other path builds a JCA certificate
        // and verifies SHA1withRSA through a BouncyCastle provider.
        if (Sm2) {
            byte[] byPuk = cert.getSubjectPublicKeyInfo().getPublicKeyData()
                    .getBytes();
            byte[] pk = new byte[64];
            System.arraycopy(byPuk, 1, pk, 0, 64);
            SM2 sm2 = new SM2(true);
            result = sm2.Verify(toSignData, signData, pk);
        } else {
            try {
                CertificateFactory factory = CertificateFactory
                        .getInstance("X.509");
                X509Certificate certificate = (X509Certificate) factory
                        .generateCertificate(new ByteArrayInputStream(certByte));
                PublicKey publicKey = certificate.getPublicKey();
                Signature signature = Signature.getInstance("SHA1withRSA",
                        new BouncyCastleProvider());
                signature.initVerify(publicKey);
                signature.update(toSignData);
                result = signature.verify(signData);
            } catch (InvalidKeyException e) {
                // Key and provider failures become an unchecked RuntimeException, distinct from
                // the exception thrown for a plain mismatch.
                throw new RuntimeException(e);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        if (!result) {
            throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章签名值失败！");
        }
    }

    // 验证证书有效期
    private void checkCert(X509CertificateStructure cert, Date date) {
        // Characters 2–13 turn yyyyMMddHHmmss into yyMMddHHmmss to match the 12-digit creation
        // time; 20200101000000 becomes 200101000000. Bounds are inclusive.
        long startDate = Long.parseLong(cert.getStartDate().getTime().substring(2, 14));
        long endDate = Long.parseLong(cert.getEndDate().getTime().substring(2,14));
        String createTime = KGDateUtils.format2GMTTime(date, "yyMMddHHmmss");// 制章时间
        // 验证的日期
        long longDate = Long.parseLong(createTime);
        if (startDate <= longDate
                && endDate >= longDate) {
            return ;
        }
        throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章制章人证书有效期失败, 制章时间不在制章人证书有效期内！");
    }

    private void checkStamp(ASN1Sequence esealInfoSequence) {
        String validStart = "";
        String validEnd = "";
        // The property sequence is element 2 of esealInfo. Version 4 keeps validity start and end
        // at 5 and 6 as GeneralizedTime; other versions keep them at 4 and 5 as UTCTime.
        ASN1Sequence propertySequence = (ASN1Sequence) esealInfoSequence.getObjectAt(2);
        if(version == 4){
            validStart = ((ASN1GeneralizedTime) propertySequence.getObjectAt(5)).getTimeString();
        }else {
            validStart = ((ASN1UTCTime) propertySequence.getObjectAt(4)).toString();
        }
        // Dropping the last character strips the trailing zone letter, so "20301231235959Z" gives
        // 20301231235959.
        Long validStartLong = Long.parseLong(validStart.substring(0, validStart.length() - 1));
        if(version == 4){
            validEnd = ((ASN1GeneralizedTime) propertySequence.getObjectAt(6)).getTimeString();
        }else {
             validEnd = ((ASN1UTCTime) propertySequence.getObjectAt(5)).toString();
        }

        Long validEndLong = Long.parseLong(validEnd.substring(0, validEnd.length() - 1));
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        // The clock format follows validEnd's width. Fifteen characters means a four-digit year,
        // so now is formatted yyyyMMddHHmmss in GMT; otherwise it is yyMMddHHmmss. validStart is
        // compared in that same format, and both bounds are inclusive.
        if(validEnd.length() == 15){
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long date = Long.parseLong(sdf.format(new Date()));

        if (validStartLong <= date
                && validEndLong >= date) {
            return;
        }
        throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章的有效期失败！");
    }

    // 判断算法是国密还是Rsa
    private void checkAlgorithm(String algorithm) throws IOException {
        // Only the two listed OIDs keep the SM2 path; any other string switches Sm2 to false. A
        // null algorithm throws.
        if (!(algorithm.equals("1.2.156.10197.1.501") || algorithm.equals("1.2.156.10197.1.301"))) {
            this.Sm2 = false;
        } else {
            this.Sm2 = true;
        }
    }

    /**
     * Checks element counts of the embedded seal, sets version from its header and records a code
     * in errorCode on the first mismatch. Header and version are read before any size check, so a
     * broken seal can throw instead of returning false.
     */
    public boolean asn1SealComplete(ASN1Sequence sequence){
        String oid = "";
        int num =0;
        ASN1Sequence sequencechild;
        ASN1Sequence sequenceseal;
        ASN1Sequence esealInfoSequence;
        ASN1Sequence headerSequence ;
        esealInfoSequence = (ASN1Sequence) sequence.getObjectAt(0);
        // 读取印章头信息中的版本号
        headerSequence = (ASN1Sequence) esealInfoSequence.getObjectAt(0);
        ASN1Integer version = (ASN1Integer) headerSequence.getObjectAt(1);
        this.version = version.getValue().intValue();
        // A version 4 seal needs 4 top elements, the OID at index 2, an esealInfo of 4 or 5, a
        // header of 3, a property sequence of 7, and 4 at element 3.
        if(this.version == 4){
            //判断空间
            num = sequence.size();
            if(num !=4 ){
                errorCode = 4 ;
                return  false;
            }

            //判断印章算法标识符   1.2.156.10197.1.501
            oid = ((ASN1ObjectIdentifier) sequence.getObjectAt(2)).toString();
            if( !oid.equals("1.2.156.10197.1.501") ){
                errorCode = 9 ;
                return  false;
            }

            sequence = (ASN1Sequence) sequence.getObjectAt(0);
            //判断esealInfo 空间
            num = sequence.size();
            if(num <4  || num > 5){
                errorCode = 5 ;
                return  false;
            }

            //判断印章头信息
            sequencechild = (ASN1Sequence) sequence.getObjectAt(0);
            num = sequencechild.size();
            if(num !=3 ){
                errorCode = 6;
                return  false;
            }

            //判断属性信息
            sequencechild = (ASN1Sequence) sequence.getObjectAt(2);
            num = sequencechild.size();
            if(num !=7 ){
                errorCode = 7 ;
                return  false;
            }
            //判断验证数据
            sequencechild = (ASN1Sequence) sequence.getObjectAt(3);
            num = sequencechild.size();
            if(num !=4 ){
                errorCode = 8 ;
                return  false;
            }
        }else if(this.version == 2){
            //数据签名值  ASN1ObjectIdentify
            sequencechild = (ASN1Sequence) sequence.getObjectAt(1);
            oid = ((ASN1ObjectIdentifier) sequencechild.getObjectAt(1)).toString();
            //判断印章算法标识符   1.2.156.10197.1.501
            if ( !oid.equals("1.2.156.10197.1.501") )
            {
                errorCode = 9 ;
                return  false;
            }

//            判断esealInfo 空间
            sequenceseal = (ASN1Sequence) sequence.getObjectAt(0);
            num = sequenceseal.size();

            if(num !=5 ){
                errorCode = 5 ;
                return  false;
            }

//            判断印章头信息
            sequencechild = (ASN1Sequence) sequenceseal.getObjectAt(0);
            num = sequencechild.size();
            if(num !=3 ){
                errorCode = 6;
                return  false;
            }

            //判断属性信息
            sequencechild = (ASN1Sequence) sequenceseal.getObjectAt(2);
            num = sequencechild.size();
            if(num !=6 ){
                errorCode = 7 ;
                return  false;
            }
            //判断验证数据
            sequencechild = (ASN1Sequence) sequenceseal.getObjectAt(3);
            num = sequencechild.size();
            if(num !=4 ){
                errorCode = 8 ;
                return  false;
            }
        }

        return  true;
    }

    /**
     * Uses the version set by verifySignatureStructure to check the outer signature, then hands
     * the embedded seal to asn1SealComplete. The two version strings in sealinfo must be equal,
     * else errorCode is 10.
     */
    public boolean asn1Complete(  ASN1Sequence sequence) {

        String oid = "";
        int num =0;

        if( !sealinfo.getHeaderVer().equals(sealinfo.getVersion())){

            errorCode = 10;
            return  false;
        }

        // The OID at element 2 is read before the size check, so a sequence with fewer than 3
        // elements throws instead of returning code 2. The signed info at element 0 must have 5
        // elements, and its element 1 is the seal.
        if(version == 4){
            oid = ((ASN1ObjectIdentifier) sequence.getObjectAt(2)).toString();
            if ( !oid.equals("1.2.156.10197.1.501") )
            {
                errorCode = 1;
                return false;
            }
            //seq长度
            num = sequence.size();
            if(num <  4 || num > 5 ){
                errorCode = 2;
                return  false;
            }
            sequence = (ASN1Sequence) sequence.getObjectAt(0);
            //seq长度
            num = sequence.size();
            if(num !=  5 ){
                errorCode = 3;
                return  false;
            }

            sequence = (ASN1Sequence) sequence.getObjectAt(1);
            if ( !asn1SealComplete(sequence) ) {
                return false;
            }

        }else if(version == 2){
            //seq长度
            num = sequence.size();
            if(num !=  2 ){
                errorCode = 2;
                return  false;
            }
            sequence = (ASN1Sequence) sequence.getObjectAt(0);
            oid = ((ASN1ObjectIdentifier) sequence.getObjectAt(6)).toString();
            if ( !oid.equals("1.2.156.10197.1.501") )
            {
                errorCode = 1;
                return false;
            }
            sequence = (ASN1Sequence) sequence.getObjectAt(1);

            if ( !asn1SealComplete(sequence) ) {
                return false;
            }
        }

        // Versions other than 2 and 4 reach here with no structure checks.
        return true;
    }

}
