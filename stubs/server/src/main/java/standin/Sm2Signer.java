// Stand-in: a test stand-in for the SM2 key of the signature server and the seal maker, which
// cannot be had here. SM2 signing (GM/T 0003, curve sm2p256v1, user id "1234567812345678") on
// BouncyCastle 1.50's curve arithmetic, which has no SM2 signer of its own.
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.crypto.digests.SM3Digest;
import org.kg.bouncycastle.math.ec.ECCurve;
import org.kg.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 key pair made at construction, and SM2 signatures of SM3(Z || M) by it.
 */
public final class Sm2Signer {

    public static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    public static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    public static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    public static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    public static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    public static final String DEFAULT_USER_ID = "1234567812345678";

    private static final ECCurve CURVE = new ECCurve.Fp(P, A, B);
    private static final ECPoint G = CURVE.createPoint(GX, GY);

    private final SecureRandom random;
    private final BigInteger d;
    private final BigInteger x;
    private final BigInteger y;
    private final byte[] z;

    public Sm2Signer(SecureRandom random) {
        this.random = random;
        BigInteger key;
        do {
            key = new BigInteger(256, random);
        } while (key.signum() == 0 || key.compareTo(N.subtract(BigInteger.ONE)) >= 0);
        this.d = key;
        ECPoint q = G.multiply(d).normalize();
        this.x = q.getAffineXCoord().toBigInteger();
        this.y = q.getAffineYCoord().toBigInteger();
        byte[] id = DEFAULT_USER_ID.getBytes(StandardCharsets.US_ASCII);
        int entl = id.length * 8;
        this.z = sm3(new byte[] { (byte) (entl >> 8), (byte) entl }, id, to32(A), to32(B), to32(GX), to32(GY),
                to32(x), to32(y));
    }

    /** The public key as 04 || X || Y (65 bytes). */
    public byte[] getPublicKey() {
        return concat(new byte[] { 4 }, to32(x), to32(y));
    }

    /** The SM2 signature of SM3(Z || message) as DER SEQUENCE{INTEGER r, INTEGER s}. */
    public byte[] sign(byte[] message) {
        BigInteger e = new BigInteger(1, sm3(z, message));
        while (true) {
            BigInteger k = new BigInteger(256, random);
            if (k.signum() == 0 || k.compareTo(N) >= 0) {
                continue;
            }
            BigInteger x1 = G.multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(N);
            if (r.signum() == 0 || r.add(k).equals(N)) {
                continue;
            }
            BigInteger s = BigInteger.ONE.add(d).modInverse(N).multiply(k.subtract(r.multiply(d))).mod(N);
            if (s.signum() == 0) {
                continue;
            }
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            try {
                return new DERSequence(v).getEncoded();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    static byte[] to32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        if (raw.length > 32) {
            System.arraycopy(raw, raw.length - 32, out, 0, 32);
        } else {
            System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] part : parts) {
            len += part.length;
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
