/*
 * Stamps seal annotations into generated PDFs through run() and reads them back through seals().
 * The tests check the annotation fields, the appearance image, and how signatures added with
 * addExtraExecute verify. seal() builds the common PdfElectronicSeal, and signedAndTampered() is
 * the shared check for each signer source: PKCS#12, RSA server, SM2 server and stamp system. The
 * timestamp tests cover fixed strings, an IElecTSA callback, the server used as base info, and a
 * caller-built RFC 3161 response checked by a caller-supplied validator.
 */
package com.almetix.pdf.executes;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.executes.electronicseal.IElecTSA;
import com.almetix.pdf.executes.electronicseal.KGElecTsaByServer;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecuteFactory;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicTSA;
import com.almetix.pdf.executes.electronicseal.VerifyDigitalSignatureSoftVImpl;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import org.junit.Test;
import org.kg.bouncycastle.asn1.*;
import standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import static com.almetix.TestSupport.*;
import static org.junit.Assert.*;

public class ElectronicSealTest {

    /**
     * Builds the seal every test uses: a fixed seal message, the server's PNG at 100 by 100 and a
     * fixed rectangle. A null sig leaves a plain image seal with no signature.
     */
    static PdfElectronicSeal seal(KGPdfElectronicSig sig) throws Exception {
        PdfElectronicSeal seal = new PdfElectronicSeal();
        seal.setSealMsg(StandInServer.KEYSN, "Unit", "User", "S01", "Seal");
        seal.setImage(server().getMaterial().getPng(), "png", 100, 100);
        seal.setRect(new Rectangle(300, 300, 420, 420));
        if (sig != null) {
            seal.addExtraExecute(sig);
        }
        return seal;
    }

    /** Stamps with the signature on a 2-page PDF: verified, and no longer once the page content changes. */
    static byte[] signedAndTampered(KGPdfElectronicSig sig, String esType) throws Exception {
        // pdf(2) gives two pages and the seal lands on each, so there are two seals, each verified
        // and each with the expected esType. A null esType expects that field to be absent or
        // null.
        byte[] out = run(pdf(2), seal(sig));
        List<JSONObject> seals = seals(out);
        assertEquals(2, seals.size());
        for (JSONObject s : seals) {
            assertEquals(s.toJSONString(), true, s.get("verified"));
            assertEquals(esType, s.getString("esType"));
        }
        // Only the first seal of the altered output is checked; it must fail verification and
        // carry a message.
        JSONObject changed = seals(tamper(out)).get(0);
        assertEquals(false, changed.get("verified"));
        assertNotNull(changed.getString("message"));
        return out;
    }

    @Test
    public void stampsSealAnnotationWithImage() throws Exception {
        // The second page produced by pdf(2, 2) is the rotated one described below. A seal without
        // a signature has no verified field at all.
        byte[] out = run(pdf(2, 2), seal(null));
        List<JSONObject> seals = seals(out);
        assertEquals(2, seals.size());
        JSONObject s = seals.get(0);
        assertEquals(1, s.getIntValue("page"));
        assertEquals(StandInServer.KEYSN, s.getString("keySN"));
        assertEquals("S01", s.getString("signSN"));
        assertEquals("Seal", s.getString("signName"));
        assertEquals("User", s.getString("userName"));
        assertEquals("Unit", s.getString("unitName"));
        assertNotNull(s.getString("signTime"));
        assertFalse(s.containsKey("verified"));
        // The image is taken as the first XObject in the resources of page 1's appearance.
        PdfDictionary xobjects = appearance(out, 1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        PdfName image = xobjects.getKeys().iterator().next();
        assertEquals(PdfName.IMAGE, xobjects.getAsStream(image).getAsName(PdfName.SUBTYPE));
        // page 2 has /Rotate 90: the appearance turns with it
        assertEquals("[0, 1, -1, 0, 0, 0]", String.valueOf(appearance(out, 2).get(PdfName.MATRIX)));
    }

    @Test
    public void rsaSignatureFromPkcs12() throws Exception {
        // The PKCS#12 file is written with the password pwd, and setCertMsg must be given the same
        // password to open it.
        File p12 = temp(".p12");
        server().writePkcs12(p12.toPath(), "pwd");
        KGPdfElectronicSig sig = new KGPdfElectronicSig();
        sig.setCertMsg(new FileInputStream(p12), "pwd");
        signedAndTampered(sig, null);
    }

    @Test
    public void rsaSignatureFromServer() throws Exception {
        KGPdfElectronicSig sig = new KGPdfElectronicSig();
        sig.setCertMsg(new DigitalSignatureByServer(server().getSignatureServerUrl(), StandInServer.KEYSN));
        signedAndTampered(sig, null);
    }

    @Test
    public void sm2SignatureFromServerSharedBySealsOfOneRun() throws Exception {
        // One SM2 signer serves both seals of the run; the check below shows both annotations
        // carry the same certSignMsg value.
        KGPdfElectronicSig sig = KGPdfElectronicExecuteFactory.getKGPdfElectronicSigSM2(
                new DigitalSignatureByServerSM2(server().getSignatureServerUrl(), StandInServer.KEYSN));
        PdfReader reader = new PdfReader(signedAndTampered(sig, null));
        PdfName certSignMsg = new PdfName("certSignMsg");
        assertEquals(reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0).get(certSignMsg).toString(),
                reader.getPageN(2).getAsArray(PdfName.ANNOTS).getAsDict(0).get(certSignMsg).toString());
    }

    @Test
    public void sm2SignatureWithVersion4Seal() throws Exception {
        KGPdfElectronicSig sig = KGPdfElectronicExecuteFactory.getKGPdfElectronicSigSM2(
                new DigitalSignatureByServerSM2(server().getSignatureServerUrl(), StandInServer.KEYSN));
        // Attaching a version 4 seal makes the reported esType GMV4 instead of null.
        sig.setSealData(Base64.getEncoder().encodeToString(server().getMaterial().getSealV4()));
        signedAndTampered(sig, "GMV4");
    }

    @Test
    public void gbSignatureFromStampSystem() throws Exception {
        // The stamp-system signer gives esType GB.
        signedAndTampered(KGPdfElectronicExecuteFactory.getKGPdfElectronicSigGB(new DigitalSignatureByGB(server().getStampSystemUrl(),
                StandInServer.SALT, StandInServer.APPID, StandInServer.ESID, "user", "title")), "GB");
    }

    @Test
    public void wrongCertificateIsNotVerified() throws Exception {
        KGPdfElectronicSig sig = new KGPdfElectronicSig();
        sig.setCertMsg(new DigitalSignatureByServer(server().getSignatureServerUrl(), StandInServer.KEYSN));
        byte[] out = run(pdf(1), seal(sig));
        // PEM text of the maker certificate, which is a different certificate from the one that
        // signed.
        String other = "-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(server().getMaterial().getMakerCertDer())
                + "\n-----END CERTIFICATE-----\n";
        // Putting that PEM, as UTF-16LE, in the certContext stream must make verification fail
        // even though the signature bytes are unchanged.
        JSONObject s = seals(replaceStream(out, "certContext", other.getBytes("UTF-16LE"))).get(0);
        assertEquals(false, s.get("verified"));
    }

    @Test
    public void timestampStringsAndRequestSentOnce() throws Exception {
        KGPdfElectronicTSA tsa = new KGPdfElectronicTSA();
        // The time is passed base64-encoded and appears decoded as tsTime; here the second page's
        // seal is read.
        tsa.setTSA(Base64.getEncoder().encodeToString("20261217120000".getBytes()), "CERT");
        PdfElectronicSeal seal = seal(null);
        seal.addExtraExecute(tsa);
        assertEquals("20261217120000", seals(run(pdf(2), seal)).get(1).getString("tsTime"));

        // A one-element array lets the anonymous class count calls; two pages are stamped, but
        // only one request is expected.
        int[] requests = {0};
        KGPdfElectronicTSA byRequest = new KGPdfElectronicTSA();
        byRequest.setTSA(new IElecTSA() {
            public void sendTsaRequest(String hash) { requests[0]++; }
            public String getTSTime() { return Base64.getEncoder().encodeToString("20261217130000".getBytes()); }
            public String getTSCert() { return "TSCERT"; }
        });
        seal = seal(null);
        seal.addExtraExecute(byRequest);
        byte[] out = run(pdf(2), seal);
        // Both pages share the timestamp from that single request.
        assertEquals(1, requests[0]);
        PdfReader reader = new PdfReader(out);
        for (int p = 1; p <= 2; p++) {
            PdfDictionary annot = reader.getPageN(p).getAsArray(PdfName.ANNOTS).getAsDict(0);
            // TSCert is stored as a stream and TSTime as a string, decoded from the base64 the
            // callback returns.
            assertEquals("TSCERT", new String(PdfReader.getStreamBytes((com.KGitextpdf.text.pdf.PRStream) annot.getAsStream(new PdfName("TSCert")))));
            assertEquals("20261217130000", annot.getAsString(new PdfName("TSTime")).toString());
        }
    }

    @Test
    public void serverTimestampAsBaseInfo() throws Exception {
        KGElecTsaByServer tsa = new KGElecTsaByServer();
        tsa.setUrl(server().getSignatureServerUrl());
        PdfElectronicSeal seal = seal(null);
        // Used as base info, the server timestamp is written as strings into the annotation, with
        // TimeStampTime in yyyy-MM-dd HH:mm:ss form.
        seal.setBaseinfo(tsa);
        PdfDictionary annot = new PdfReader(run(pdf(1), seal)).getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        assertNotNull(annot.getAsString(new PdfName("TimeStampSignedData")));
        assertTrue(annot.getAsString(new PdfName("TimeStampTime")).toUnicodeString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(annot.getAsString(new PdfName("TimeStampCertData")));
        assertEquals("28800000", annot.getAsString(new PdfName("TimeStampExtparam")).toUnicodeString());
    }

    /** An RFC 3161 TimeStampResp whose imprint is SHA-256 of the signature, as a caller's TSA would give. */
    static byte[] timeStampResp(byte[] signature) {
        try {
            // The time is one minute after now. Checked exceptions are rethrown unchecked so the
            // method fits the setTimeStampInter callback.
            return timeStampResp(MessageDigest.getInstance("SHA-256").digest(signature), new Date(System.currentTimeMillis() + 60000));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the response bottom-up. First a TSTInfo with version 1, a policy OID, the message
     * imprint, serial 7 and the time. That is wrapped as encapsulated content in a SignedData with
     * empty digest-algorithm and signer-info sets, then in a ContentInfo. Last comes the response:
     * a status sequence holding 0, then that token. It has no signer, so a validator can only
     * compare the imprint.
     */
    static byte[] timeStampResp(byte[] imprint, Date time) throws Exception {
                DERSequence tstInfo = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new ASN1ObjectIdentifier("1.2.3.4"),
                new DERSequence(new ASN1Encodable[]{new DERSequence(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), new DEROctetString(imprint)}),
                new ASN1Integer(7), new DERGeneralizedTime(time)});
        DERSequence encap = new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.1.4"),
                new DERTaggedObject(true, 0, new DEROctetString(tstInfo.getEncoded()))});
        DERSequence signedData = new DERSequence(new ASN1Encodable[]{new ASN1Integer(3), new DERSet(), encap, new DERSet()});
        DERSequence token = new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"), new DERTaggedObject(true, 0, signedData)});
        return new DERSequence(new ASN1Encodable[]{new DERSequence(new ASN1Integer(0)), token}).getEncoded();
    }

    @Test
    public void version4SealWithTimestampVerifiedByCaller() throws Exception {
        KGPdfElectronicSig sig = KGPdfElectronicExecuteFactory.getKGPdfElectronicSigSM2(
                new DigitalSignatureByServerSM2(server().getSignatureServerUrl(), StandInServer.KEYSN));
        sig.setSealData(Base64.getEncoder().encodeToString(server().getMaterial().getSealV4()));
        // The SM2 signer hands each signature to timeStampResp; the response later reaches the
        // validator as resp.
        sig.setTimeStampInter(ElectronicSealTest::timeStampResp);
        byte[] out = run(pdf(1), seal(sig));
        // The same output is verified twice: the validator accepts in the first pass and rejects
        // in the second, and the seal's verified flag must follow it.
        for (boolean valid : new boolean[]{true, false}) {
            VerifyDigitalSignatureSoftVImpl verify = new VerifyDigitalSignatureSoftVImpl();
            verify.setTimeStampValidInter((resp, signature) -> {
                try {
                    byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signature);
                    // Searches the response bytes for the SHA-256 of the signature. ISO-8859-1
                    // maps each byte to one char, so contains works as a byte-sequence search.
                    return valid && new String(resp, "ISO-8859-1").contains(new String(imprint, "ISO-8859-1"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // A fresh reader on each pass, with the custom verifier set before getSeals runs.
            PdfElectronicSealDetails details = new PdfElectronicSealDetails(new PdfReader(out));
            details.setDigitalSigVerify(verify);
            JSONObject s = details.getSeals().get(0);
            assertEquals(valid, s.get("verified"));
        }
    }
}
