/*
 * Verifies SM2 signatures. Verify first range-checks r and s and checks that the public key lies
 * on the curve. It then computes the point s·G + (r+s)·P and accepts when (e + x1) mod n equals r.
 * The digest e comes from hash, which puts the user hash Z built by userHash in front of the
 * message when withUserId is set. An instance holds only that flag, and each call builds its own
 * curve and points.
 */
package com.almetix.kgcore.gm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.kg.bouncycastle.crypto.digests.SM3Digest;
import org.kg.bouncycastle.math.ec.ECCurve;
import org.kg.bouncycastle.math.ec.ECPoint;

/**
 * SM2 签名验证（GM/T 0003，曲线 sm2p256v1）
 */
public class SM2 {

    /**
     * These are the curve constants p, a, b, the order n and the base point. userHash feeds a, b,
     * GX and GY into Z, so in withUserId mode they enter every digest as well as the point
     * arithmetic.
     */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    private static final BigInteger B = new BigInteger(
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static final BigInteger N = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static final BigInteger GX = new BigInteger(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static final BigInteger GY = new BigInteger(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    /** 默认用户标识 */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    /**
     * This flag is fixed at construction and decides whether hash puts Z in front of the message,
     * so the same signature checks against a different e in each mode.
     */
    private final boolean withUserId;

    /**
     * @param withUserId true：签名原文为 SM3(Z‖M)，Z 由默认用户标识和公钥计算；false：签名原文为 SM3(M)
     */
    public SM2(boolean withUserId) {
        this.withUserId = withUserId;
    }

    /**
     * 验证签名
     * @param msg 原文
     * @param signData 签名值 r‖s（各32字节）
     * @param pk 公钥 X‖Y（各32字节）
     * @return 签名是否正确
     */
    public boolean Verify(byte[] msg, byte[] signData, byte[] pk) {
        // A null argument, or a signature or key that is not exactly 64 bytes, gives false instead
        // of an exception.
        if (msg == null || signData == null || pk == null || signData.length != 64 || pk.length != 64) {
            return false;
        }
        // Both halves are read as unsigned big-endian numbers; the signum 1 keeps a first byte of
        // 0x80 or above from making them negative.
        BigInteger r = new BigInteger(1, copy(signData, 0, 32));
        BigInteger s = new BigInteger(1, copy(signData, 32, 32));
        // r and s must each lie in 1..n−1, so zero and values of n or more are rejected before any
        // point arithmetic.
        if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger x = new BigInteger(1, copy(pk, 0, 32));
        BigInteger y = new BigInteger(1, copy(pk, 32, 32));
        // The key coordinates must be below p and satisfy the curve equation before they are
        // turned into a point.
        if (!onCurve(x, y)) {
            return false;
        }
        // t = (r + s) mod n. When t is 0 the public key term drops out of the sum, and that case
        // returns false.
        BigInteger t = r.add(s).mod(N);
        if (t.signum() == 0) {
            return false;
        }
        // 曲线与基点每次新建：点乘的预计算信息保存在点上，不在线程间共享
        ECCurve curve = new ECCurve.Fp(P, A, B);
        ECPoint g = curve.createPoint(GX, GY);
        ECPoint pub = curve.createPoint(x, y);
        // The sum is normalized to affine coordinates so that getAffineXCoord returns the true x1.
        ECPoint point = g.multiply(s).add(pub.multiply(t)).normalize();
        // The point at infinity has no affine x, so it is rejected before its coordinates are
        // read.
        if (point.isInfinity()) {
            return false;
        }
        // e is the SM3 digest read as an unsigned number. As a small example with n = 7, e = 5 and
        // x1 = 4, (5 + 4) mod 7 = 2, so verification passes only when r is 2.
        BigInteger e = new BigInteger(1, hash(msg, pk));
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        return e.add(x1).mod(N).equals(r);
    }

    /** e = SM3(Z‖M) 或 SM3(M) */
    private byte[] hash(byte[] msg, byte[] pk) {
        SM3Digest digest = new SM3Digest();
        // When Z is used it must go into the digest before the message; feeding them the other way
        // round gives a different e.
        if (withUserId) {
            byte[] z = userHash(pk);
            digest.update(z, 0, z.length);
        }
        digest.update(msg, 0, msg.length);
        byte[] e = new byte[digest.getDigestSize()];
        digest.doFinal(e, 0);
        return e;
    }

    /** Z = SM3(ENTL‖ID‖a‖b‖xG‖yG‖xA‖yA) */
    private static byte[] userHash(byte[] pk) {
        SM3Digest digest = new SM3Digest();
        // ENTL is the ID length in bits, written as two big-endian bytes. The 16-byte default ID
        // gives 128, which is fed as 0x00 and then 0x80.
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        // Each constant is fed as exactly 32 bytes, fixed to that length by toBytes32.
        for (BigInteger v : new BigInteger[] { A, B, GX, GY }) {
            byte[] b = toBytes32(v);
            digest.update(b, 0, b.length);
        }
        // Exactly 64 key bytes are fed; Verify has already checked that pk has this length.
        digest.update(pk, 0, 64);
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    /** y² = x³ + ax + b (mod p)，且 0 ≤ x, y < p */
    private static boolean onCurve(BigInteger x, BigInteger y) {
        // Coordinates of p or more are rejected. Negative ones cannot arrive, because Verify reads
        // both coordinates unsigned.
        if (x.compareTo(P) >= 0 || y.compareTo(P) >= 0) {
            return false;
        }
        BigInteger left = y.multiply(y).mod(P);
        BigInteger right = x.multiply(x).multiply(x).add(A.multiply(x)).add(B).mod(P);
        return left.equals(right);
    }

    /**
     * Fixes a non-negative value to 32 big-endian bytes. toByteArray can add a leading sign byte
     * and give 33 bytes, which the first branch trims by keeping the last 32. Shorter arrays are
     * padded with zeros on the left.
     */
    private static byte[] toBytes32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        if (b.length > 32) {
            System.arraycopy(b, b.length - 32, out, 0, 32);
        } else {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        }
        return out;
    }

    /**
     * The caller must keep offset + length within src; Verify calls this only after its 64-byte
     * length checks.
     */
    private static byte[] copy(byte[] src, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(src, offset, out, 0, length);
        return out;
    }
}
