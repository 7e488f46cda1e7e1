package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.executes.electronicseal.KGElecTsaByServer;
import com.almetix.pdf.executes.electronicseal.VerifyDigitalSignatureSoftVImpl;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.seal.GetGBSeal;
import com.almetix.pdf.seal.GetGMSeal;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import com.almetix.pdf.signinter.DigitalSignatureSM2ByServer;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.Asn1Utils;
import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import standin.StandInServer;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static com.almetix.TestSupport.server;
import static com.almetix.TestSupport.temp;
import static org.junit.Assert.*;

public class ServerJobsTest {

    /**
     * The fixed message every signer test signs; the negative checks use other bytes to show a
     * signature is bound to it.
     */
    static final byte[] DATA = "document hash".getBytes();

    /**
     * Takes the public key from the certificate's TBS part and converts the DER signature with
     * Asn1Utils.sigDataAns1To64bit into the form SM2.Verify takes.
     */
    static boolean sm2Verify(byte[] msg, byte[] derSignature, byte[] cert) throws Exception {
        byte[] pk = VerifyDigitalSignatureSoftVImpl.getPubkey(VerifyDigitalSignatureSoftVImpl.getTbsCert(cert));
        return new SM2(true).Verify(msg, Asn1Utils.sigDataAns1To64bit(derSignature), pk);
    }

    /**
     * Returns the message of an expected failure. A KGServerInterfaceErrorException gives its own
     * message, any other runtime exception is treated as a wrapper and its cause's message is
     * used, and a normal return fails the test.
     */
    static String failure(Runnable call) {
        try {
            call.run();
        } catch (KGServerInterfaceErrorException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void sealFromServerByNameAndIndex() throws Exception {
        String url = server().getSignatureServerUrl();
        // The seal is chosen by name using SEAL_NAMES[1], so its sign serial must be SIGN_SN[1].
        SealInformation byName = new KGElectronicSeal(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, StandInServer.PASSWORD, StandInServer.SEAL_NAMES[1]).getSeal();
        assertEquals(StandInServer.SIGN_SN[1], byName.getSignSN());
        assertEquals(StandInServer.USER_NAME, byName.getImgUserName());
        assertEquals("4.0", byName.getImgWidth());
        assertArrayEquals(server().getMaterial().getPng(), byName.getImgValue());
        // A null password with index 0 still yields the first seal's name in this call.
        assertEquals(StandInServer.SEAL_NAMES[0], new KGElectronicSeal(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, null, 0).getSeal().getImgSignName());
        // A wrong password and an unknown seal name must each fail; only the presence of a message
        // is checked, not its text.
        assertNotNull(failure(() -> new KGElectronicSeal(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, "wrong", 0).getSeal()));
        assertNotNull(failure(() -> new KGElectronicSeal(url, KGServerTypeEnum.AUTO, StandInServer.KEYSN, null, "no such seal").getSeal()));
    }

    @Test
    public void sealFromKeyFile() throws Exception {
        File key = temp(".key");
        server().writeKeyFile(key.toPath());
        SealInformation seal = new KGElectronicSeal(key.getPath(), 1, StandInServer.PASSWORD).getSeal();
        assertEquals(StandInServer.SEAL_NAMES[1], seal.getImgSignName());
        assertEquals(".png", seal.getImgFileExt());
        assertEquals(4, SealUtil.getSealInfo(Base64.getDecoder().decode(seal.getSealData())).getVersion());
        assertNotNull(failure(() -> new KGElectronicSeal(key.getPath(), 0, "wrong").getSeal()));
        // Index 2 must fail just as a wrong password does, so the key file holds no seal at that
        // index.
        assertNotNull(failure(() -> new KGElectronicSeal(key.getPath(), 2, StandInServer.PASSWORD).getSeal()));
    }

    @Test
    public void gmSealFromServer() throws Exception {
        // Index 0 selects the first seal; the JSON reply's sealData is base64 of a version 4 seal.
        JSONObject seal = new GetGMSeal(server().getSignatureServerUrl(), KGServerTypeEnum.AUTO, StandInServer.KEYSN, StandInServer.PASSWORD, 0).getSeal();
        assertEquals(StandInServer.KEYSN, seal.getString("keySn"));
        assertEquals(4, SealUtil.getSealInfo(Base64.getDecoder().decode(seal.getString("sealData"))).getVersion());
    }

    @Test
    public void gbSealFromStampSystem() throws Exception {
        String url = server().getStampSystemUrl();
        JSONObject seal = new GetGBSeal(url, StandInServer.SALT, StandInServer.APPID, StandInServer.ESID).getSeal();
        // The stamp system's seal data must equal the version 4 seal bytes exactly.
        assertArrayEquals(server().getMaterial().getSealV4(), Base64.getDecoder().decode(seal.getString("sealData")));
        // getSeal throws a checked IOException, which a Runnable cannot, so it is wrapped in a
        // RuntimeException and failure() reads the cause's message, which must contain code=.
        assertTrue(failure(() -> {
            try {
                new GetGBSeal(url, "wrong salt", StandInServer.APPID, StandInServer.ESID).getSeal();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }).contains("code="));
    }

    @Test
    public void rsaSignatureFromServer() throws Exception {
        DigitalSignatureByServer signer = new DigitalSignatureByServer(server().getSignatureServerUrl(), StandInServer.KEYSN);
        byte[] signature = signer.sign(DATA);
        assertTrue(KGSignature.verify(signer.getCertificate()[0], signature, DATA, "SHA1withRSA"));
        assertFalse(KGSignature.verify(signer.getCertificate()[0], signature, "other".getBytes(), "SHA1withRSA"));

        // Chain mode is turned on for this block only and turned off in finally, so a failed
        // assertion cannot leave it on for other tests.
        server().setSendChain(true);
        try {
            DigitalSignatureByServer chained = new DigitalSignatureByServer(server().getSignatureServerUrl(), StandInServer.KEYSN);
            byte[] chainedSignature = chained.sign(DATA);
            X509Certificate cert = chained.getCertificate()[0];
            assertTrue(KGSignature.verify(cert, chainedSignature, DATA, "SHA1withRSA"));
            // Start and end times must equal the certificate's validity dates formatted by
            // KGDateUtils.dateTime.
            assertEquals(KGDateUtils.dateTime(cert.getNotBefore()), chained.getStartTime());
            assertEquals(KGDateUtils.dateTime(cert.getNotAfter()), chained.getEndTime());
        } finally {
            server().setSendChain(false);
        }
    }

    @Test
    public void sm2SignaturesFromServer() throws Exception {
        DigitalSignatureByServerSM2 signer = new DigitalSignatureByServerSM2(server().getSignatureServerUrl(), StandInServer.KEYSN);
        // By default, sign returns base64 text of a DER signature, so it is decoded before
        // verifying.
        assertTrue(sm2Verify(DATA, Base64.getDecoder().decode(new String(signer.sign(DATA))), signer.getCert()));
        // With client verification on, sign returns a packed form that
        // DisposeSigndataToClient.dismantleSigndata unpacks into the DER signature that sm2Verify
        // expects.
        signer.setClientVerify(true);
        byte[] spelled = signer.sign(DATA);
        assertTrue(sm2Verify(DATA, DisposeSigndataToClient.dismantleSigndata(spelled), signer.getCert()));
        assertFalse(sm2Verify("other".getBytes(), DisposeSigndataToClient.dismantleSigndata(spelled), signer.getCert()));

        DigitalSignatureSM2ByServer sm2 = new DigitalSignatureSM2ByServer(server().getSignatureServerUrl(), StandInServer.KEYSN);
        X509Certificate cert = sm2.getCertificate()[0];
        // This signer returns DER directly and exposes its certificate as an X509Certificate, so
        // getEncoded supplies the bytes sm2Verify reads.
        assertTrue(sm2Verify(DATA, sm2.sign(DATA), cert.getEncoded()));
    }

    @Test
    public void gbSignatureFromStampSystem() throws Exception {
        // With doSm3 set to 1, the structure's hash field must be the SM3 digest of DATA; with 0,
        // it must be DATA itself, as the hash assertion below checks.
        for (String doSm3 : new String[]{"1", "0"}) {
            DigitalSignatureByGB signer = new DigitalSignatureByGB(server().getStampSystemUrl(), StandInServer.SALT, StandInServer.APPID, StandInServer.ESID, "user", "title");
            signer.setDoSm3(doSm3);
            // sign returns base64 text as UTF-8 bytes; the decoded bytes are parsed as an ASN.1
            // sequence for AnalyticalSealUtil.
            byte[] ses = Base64.getDecoder().decode(new String(signer.sign(DATA), "UTF-8"));
            SignSealInfo info = AnalyticalSealUtil.sealinfo(ASN1Sequence.getInstance(ses));
            assertArrayEquals(signer.getCertificate()[0].getEncoded(), info.getCert());
            assertArrayEquals("0".equals(doSm3) ? DATA : SM3Utils.sm3Digest(DATA), info.getHash());
            // The signature covers the to-be-signed data inside the structure, not DATA directly.
            assertTrue(sm2Verify(info.getTosignData(), info.getSignData(), info.getCert()));
        }
    }

    @Test
    public void timestampFromServer() throws Exception {
        KGElecTsaByServer tsa = new KGElecTsaByServer();
        tsa.setUrl(server().getSignatureServerUrl());
        Map<String, String> map = new HashMap<String, String>();
        // A 40-character hex string, of which only the first 16 characters enter the signed text.
        String hash = "0123456789ABCDEF0123456789ABCDEF01234567";
        tsa.invoke(map, null, null, 1, hash);
        // invoke must fill exactly five entries; four of them are read by name below.
        assertEquals(5, map.size());
        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(map.get("TimeStampCertData"))));
        // The signed text is the first 16 hash characters followed by TimeStampTime, here
        // 0123456789ABCDEF plus the time string.
        byte[] signed = (hash.substring(0, 16) + map.get("TimeStampTime")).getBytes("UTF-8");
        assertTrue(KGSignature.verify(cert, Base64.getDecoder().decode(map.get("TimeStampSignedData")), signed, "SHA1withRSA"));
        // Round-tripping through Long shows ServerdatetimeExt is plain decimal text with no
        // leading zeros, spaces or plus sign.
        assertEquals(String.valueOf(Long.parseLong(map.get("ServerdatetimeExt"))), map.get("ServerdatetimeExt"));
    }
}
