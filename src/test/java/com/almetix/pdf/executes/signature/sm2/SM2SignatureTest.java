/*
 * Checks MakeSM2Signature.signDetached, which writes a visible signature with filter GM.PkiLite
 * and subfilter GM.sm2seal whose /Contents holds an SES signature structure. The signature is made
 * with a caller's signer, a server signer, a stamp-system signer, or a key signer that only
 * reserves /Contents and hands back the data to sign. Each output goes through verify, which
 * parses /Contents, checks it against the SM3 digest of the byte ranges, and confirms that one
 * flipped byte fails. Other tests cover the refusals raised before anything is written (altered
 * seal, wrong signer certificate, expired seal), and build SES signatures directly with
 * SesSignature in both the version-4 and version-2 encodings.
 */
package com.almetix.pdf.executes.signature.sm2;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.AcroFields;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.security.ExternalSignature;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.DigitalSignatureByKeySM2;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureSM2;
import com.almetix.pdf.signinter.DigitalSignatureSM2ByServer;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.VerifySealUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.util.encoders.Hex;
import standin.GmMaterial;
import standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static com.almetix.TestSupport.pdf;
import static com.almetix.TestSupport.server;
import static org.junit.Assert.*;

public class SM2SignatureTest {

    /**
     * One day in milliseconds, used to set seal validity windows around the current time.
     */
    static final long DAY = 24L * 3600 * 1000;

    /** A caller's signer: the stand-in's SM2 signer key and certificate. */
    static class CallerSigner extends DigitalSignatureSM2 {
        /**
         * Signs the whole message with the signer key from the material. The SES signature read
         * back in the tests is filled in by the base class during signing.
         */
        public byte[] sign(byte[] message) {
            return material().sm2Sign(message);
        }

        /**
         * The chain holds only the signer certificate, which is what the v4 and v2 seals are built
         * to match.
         */
        public X509Certificate[] getCertificate() {
            return new X509Certificate[] { material().getSignerCert() };
        }
    }

    @BeforeClass
    public static void provider() {
        GmMaterial.ensureProvider();
    }

    /**
     * Wraps the checked exception so that CallerSigner's methods, which declare none, can still
     * call this.
     */
    static GmMaterial material() {
        try {
            return server().getMaterial();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(ExternalSignature signer, byte[] seal, Certificate[] chain, ByteArrayOutputStream out) throws Exception {
        // Append mode keeps the original revision. The field name "sm2sig" is the one sigDict
        // looks up later.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf(1)), out, '\0', null, true);
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setVisibleSignature(new Rectangle(100, 100, 250, 200), 1, "sm2sig");
        sap.setLayer2Text("SM2 seal");
        // Size 0 leaves the reserved /Contents size to the signing code. The key-signer test
        // relies on that reservation being all zero digits before it is filled.
        MakeSM2Signature.signDetached(sap, null, signer, seal, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return out.toByteArray();
    }

    static byte[] sign(ExternalSignature signer, byte[] seal, Certificate[] chain) throws Exception {
        // Uses a stream of its own, since only refusal needs to check that nothing was written.
        return sign(signer, seal, chain, new ByteArrayOutputStream());
    }

    static PdfDictionary sigDict(byte[] pdf) throws Exception {
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        // Every lookup also asserts filter and subfilter, so each test confirms which signature
        // handler wrote the field.
        PdfDictionary v = fields.getSignatureDictionary("sm2sig");
        assertEquals(new PdfName("GM.PkiLite"), v.getAsName(PdfName.FILTER));
        assertEquals(new PdfName("GM.sm2seal"), v.getAsName(PdfName.SUBFILTER));
        return v;
    }

    static byte[] contents(byte[] pdf) throws Exception {
        // getOriginalBytes gives the decoded bytes of the hex string, i.e. the DER of the SES
        // structure plus any padding left after it.
        return sigDict(pdf).getAsString(PdfName.CONTENTS).getOriginalBytes();
    }

    static ASN1Sequence parse(byte[] der) throws Exception {
        return (ASN1Sequence) new ASN1InputStream(der).readObject();
    }

    /** SM3 of the signed byte ranges of the file. */
    static byte[] digest(byte[] file, PdfArray range) throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // /ByteRange holds offset and length pairs. For example, [0, 840, 17226, 500] joins bytes
        // 0–839 and 17226–17725, skipping the /Contents gap between them.
        for (int i = 0; i < range.size(); i += 2) {
            signed.write(file, range.getAsNumber(i).intValue(), range.getAsNumber(i + 1).intValue());
        }
        return KGDigest.digest(new ByteArrayInputStream(signed.toByteArray()), "SM3");
    }

    /** Verifies the Contents against the file; then one changed byte of the signed range must fail it. */
    static SignSealInfo verify(byte[] pdf) throws Exception {
        PdfDictionary v = sigDict(pdf);
        PdfArray range = v.getAsArray(PdfName.BYTERANGE);
        SignSealInfo info = AnalyticalSealUtil.sealinfo(parse(v.getAsString(PdfName.CONTENTS).getOriginalBytes()));
        new VerifySealUtil().verifySignatureStructure(info, digest(pdf, range));
        // The clone keeps the returned document untouched. The flipped bit sits 20 bytes into the
        // first signed range, so that range must be longer than 20 bytes.
        byte[] changed = pdf.clone();
        changed[range.getAsNumber(0).intValue() + 20] ^= 1;
        try {
            new VerifySealUtil().verifySignatureStructure(info, digest(changed, range));
            fail("a changed byte passed");
        } catch (RuntimeException e) {
            // The check must fail with the message that verification failed because the document
            // was tampered with, not with any other error.
            assertEquals("验证失败，文档已被篡改！", e.getMessage());
        }
        return info;
    }

    @Test
    public void versionFourSealWithCallerSigner() throws Exception {
        CallerSigner signer = new CallerSigner();
        byte[] pdf = sign(signer, material().getSealV4(), signer.getCertificate());
        SignSealInfo info = verify(pdf);
        // Version 4 comes from the seal passed in, and the signer's own copy of the SES signature
        // must equal what ended up in /Contents.
        assertEquals("4", info.getVersion());
        assertArrayEquals(material().getSignerCertDer(), info.getCert());
        assertArrayEquals(info.getSesSignature(), signer.getSesSignature());
    }

    @Test
    public void versionFourSealWithServerSigner() throws Exception {
        DigitalSignatureSM2ByServer signer = new DigitalSignatureSM2ByServer(server().getSignatureServerUrl(), StandInServer.KEYSN);
        byte[] pdf = sign(signer, material().getSealV4(), signer.getCertificate());
        SignSealInfo info = verify(pdf);
        // The server signer's esId is read back from the parsed /Contents.
        assertEquals(StandInServer.ESID, info.getEsId());
        assertArrayEquals(material().getSignerCertDer(), info.getCert());
    }

    @Test
    public void versionFourSealWithStampSystem() throws Exception {
        DigitalSignatureByGB signer = new DigitalSignatureByGB(server().getStampSystemUrl(), StandInServer.SALT,
                StandInServer.APPID, StandInServer.ESID, "user01", "contract");
        // No chain is passed, because this signer supplies its own certificate, which is then
        // checked against the material.
        byte[] pdf = sign(signer, material().getSealV4(), null);
        SignSealInfo info = verify(pdf);
        assertArrayEquals(material().getSignerCertDer(), signer.getCert());
        assertArrayEquals(info.getSesSignature(), signer.getSesSignature());
    }

    @Test
    public void versionTwoSeal() throws Exception {
        CallerSigner signer = new CallerSigner();
        byte[] pdf = sign(signer, material().getSealV2(), signer.getCertificate());
        SignSealInfo info = verify(pdf);
        assertEquals("2", info.getHeaderVer());
        // The v2 structure is parsed again with the GM parser to reach the fields that
        // SignSealInfo does not expose.
        SesSignatureStructure ses = GMSesSignature.getSignatureInfo(parse(contents(pdf)).getEncoded());
        assertEquals(2, ses.getVersion());
        assertArrayEquals(material().getSealV2(), ses.getEseal());
        assertArrayEquals(material().getSignerCertDer(), ses.getCert());
        assertArrayEquals(info.getHash(), ses.getDataHash());
        assertEquals("hash", ses.getPropertyInfo());
        assertEquals("1.2.156.10197.1.501", ses.getSignatureAlgorithm());
        // The version-2 time is twelve digits followed by Z, two digits shorter than the version-4
        // form built in sesSignatureRoundTrip.
        assertTrue(ses.getTimeInfo().matches("\\d{12}Z"));
    }

    @Test
    public void keySignerGetsDataAndOffset() throws Exception {
        DigitalSignatureByKeySM2 key = new DigitalSignatureByKeySM2();
        X509Certificate cert = material().getSignerCert();
        byte[] pdf = sign(key, material().getSealV4(), new Certificate[] { cert });
        // The key signer learns the seal version from the seal and stops after reserving
        // /Contents, leaving its offset and the data to sign.
        assertEquals(4, key.getSealVersion());
        int at = (int) key.getContentsPostion();
        byte[] reserved = contents(pdf);
        assertEquals('<', pdf[at]);
        // The reservation is written as hex, so '>' comes two characters per byte after '<'. For
        // 8192 reserved bytes, '>' sits at index 16385.
        assertEquals(reserved.length * 2 + 1, new String(pdf, at, reserved.length * 2 + 2, "ISO-8859-1").indexOf('>'));
        assertTrue(new String(pdf, at + 1, reserved.length * 2, "ISO-8859-1").matches("0+"));
        // The caller signs the data with its key and writes the SES signature at the offset.
        ASN1Sequence toSign = parse(key.getToSignData());
        byte[] ses = SesSignature.getSesSignature(toSign, cert.getEncoded(),
                material().sm2Sign(key.getToSignData()), null).getEncoded();
        byte[] hex = Hex.encode(ses);
        // The hex digits overwrite the leading zeros right after '<'. If shorter, the rest stays
        // zero and the parse reads only the DER object.
        System.arraycopy(hex, 0, pdf, at + 1, hex.length);
        SignSealInfo info = verify(pdf);
        assertArrayEquals(key.getToSignData(), info.getTosignData());
    }

    static String refusal(byte[] seal) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CallerSigner signer = new CallerSigner();
        try {
            sign(signer, seal, signer.getCertificate(), out);
        } catch (RuntimeException e) {
            // A refusal must come before any output and before the signer produces an SES
            // signature.
            assertEquals(0, out.size());
            assertNull(signer.getSesSignature());
            return e.getMessage();
        }
        throw new AssertionError("signed");
    }

    @Test
    public void refusalsBeforeSigning() throws Exception {
        byte[] altered = material().getSealV4();
        // Flipping the seal's last bit must break the seal's own signature check.
        altered[altered.length - 1] ^= 1;
        assertEquals("验证电子印章失败：验证电子印章签名值失败！", refusal(altered));
        Date now = new Date();
        // The seal is built for the maker certificate, so signing with the signer certificate must
        // be refused as a mismatch.
        byte[] otherCert = material().buildSealV4(new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
                Collections.singletonList(material().getMakerCertDer()));
        assertEquals("验证签章者证书失败：签章者证书与电子印章不匹配！", refusal(otherCert));
        // Ended three hours ago (GMT): refused in a zone behind GMT too.
        byte[] expired = material().buildSealV4(new Date(now.getTime() - DAY), new Date(now.getTime() - DAY / 8),
                Collections.singletonList(material().getSignerCertDer()));
        // The default zone is global to the JVM, so it is restored in finally to keep later tests
        // unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("验证电子印章失败：验证电子印章的有效期失败！", refusal(expired));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sesSignatureRoundTrip() throws Exception {
        byte[] hash = KGDigest.digest(new ByteArrayInputStream("document".getBytes()), "SM3");
        TbsSign tbs = new TbsSign();
        tbs.setVersion(4);
        tbs.setEseal(material().getSealV4());
        // The fourteen-digit GMT time plus Z is the version-4 form, and sealinfo must return it
        // unchanged as the sign date.
        String time = KGDateUtils.format2GMTTime(new Date(), "yyyyMMddHHmmss") + "Z";
        tbs.setTimeInfo(time);
        tbs.setDataHash(hash);
        tbs.setPropertyInfo("hash");
        tbs.setCert(material().getSignerCertDer());
        SesSignature gb = new SesSignature();
        gb.setToSign(tbs);
        gb.setCert(material().getSignerCertDer());
        // The version-4 signature covers the GB encoding of the to-be-signed structure.
        gb.setSignature(material().sm2Sign(tbs.buildGbASN1Sequence().getEncoded()));
        SignSealInfo info = AnalyticalSealUtil.sealinfo(parse(gb.buildGbASN1()));
        assertEquals(time, info.getSignDate());
        new VerifySealUtil().verifySignatureStructure(info, hash);

        tbs.setEseal(material().getSealV2());
        // Dropping the first two characters gives the twelve-digit form that version 2 uses.
        tbs.setTimeInfo(time.substring(2));
        byte[] toSign = tbs.buildGmASN1Sequence().getEncoded();
        SesSignature gm = new SesSignature();
        gm.setToSign(tbs);
        gm.setSignature(material().sm2Sign(toSign));
        byte[] built = gm.buildGmASN1();
        // buildGmASN1 must give exactly the bytes that GMSesSignature builds from the same to-sign
        // data and signature.
        assertArrayEquals(GMSesSignature.getGMSesSignature(parse(toSign), gm.getSignature()).getEncoded(), built);
        SesSignatureStructure ses = GMSesSignature.getSignatureInfo(built);
        assertArrayEquals(toSign, ses.getToSign());
        assertArrayEquals(gm.getSignature(), ses.getSignature());
        assertEquals(time.substring(2), ses.getTimeInfo());
        assertArrayEquals(hash, ses.getDataHash());
        assertArrayEquals(material().getSealV2(), ses.getEseal());
        // Both encodings must pass the same structure check against the same document hash.
        new VerifySealUtil().verifySignatureStructure(AnalyticalSealUtil.sealinfo(parse(built)), hash);
    }
}
