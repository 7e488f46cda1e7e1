/*
 * Checks the library's own codecs and seal parsing against independent implementations. With its
 * default table, KGBase64 must match the JDK encoder and also decode MIME-wrapped text. ARCFour
 * output re-encoded under a custom table must decode and then decrypt back through RC4Engine. The
 * seal test parses two seal blobs from the shared server material and compares their fields with
 * that same material.
 */
package com.almetix.encrypt;

import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import org.junit.Test;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;

import static com.almetix.TestSupport.server;
import static org.junit.Assert.*;

public class CoreTest {

    @Test
    public void base64TablesAndRc4RoundTrip() throws Exception {
        // All 256 byte values, so every possible input byte passes through both base64 and RC4.
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        KGBase64 standard = new KGBase64();
        assertEquals(Base64.getEncoder().encodeToString(data), standard.encode(data));
        // The MIME encoder breaks lines every 76 characters, so the round trip also shows that
        // decode tolerates line breaks.
        assertArrayEquals(data, standard.decode(Base64.getMimeEncoder().encodeToString(data)));

        ARCFour rc4 = new ARCFour();
        rc4.setKey("key".getBytes());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        rc4.write(data, encrypted);
        KGBase64 custom = new KGBase64();
        custom.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
        String text = custom.encode(encrypted.toByteArray());
        assertFalse(text.contains("+") || text.contains("/") || text.contains("="));
        byte[] back = custom.decode(text);
        // A separate RC4 engine with the same key recovers the data, which shows ARCFour produced
        // a plain RC4 keystream; RC4 is symmetric, so the init flag does not change the output.
        RC4Engine engine = new RC4Engine();
        engine.init(false, new KeyParameter("key".getBytes()));
        byte[] plain = new byte[back.length];
        engine.processBytes(back, 0, back.length, plain, 0);
        assertArrayEquals(data, plain);
    }

    @Test
    public void sealsOfBothVersions() throws Exception {
        byte[] signerCert = server().getMaterial().getSignerCertDer();
        byte[][] seals = {server().getMaterial().getSealV4(), server().getMaterial().getSealV2()};
        // Index 0 is the version 4 seal and index 1 the version 2 seal, following the order of the
        // seals array.
        for (int i = 0; i < 2; i++) {
            SealGM info = SealUtil.getSealInfo(seals[i]);
            assertEquals(i == 0 ? 4 : 2, info.getVersion());
            assertEquals(server().getMaterial().getSealName(0), info.getSealName());
            assertArrayEquals(signerCert, info.getCertList().get(0));
            assertArrayEquals(server().getMaterial().getMakerCertDer(), info.getCert());
            assertEquals("1.2.156.10197.1.501", info.getSignatureAlgorithm());
            // The validity period must bracket the current time, so the test material has to be
            // currently valid.
            assertTrue(info.getValidStart().before(new Date()) && info.getValidEnd().after(new Date()));
            assertNotNull(info.getCreateDate());
        }
    }
}
