// Stand-in: a test stand-in for the keys, certificates, seal image and GM seals that the
// signature server and the stamp system hold, which cannot be had here. Everything is made for
// real when an instance is constructed: SM2 maker and signer keys and certificates, an RSA key and
// certificate, a PNG seal image drawn with Java2D, and version 4 and version 2 GM seals.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERNull;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DERUTCTime;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.x500.X500Name;
import org.kg.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.kg.bouncycastle.asn1.x509.BasicConstraints;
import org.kg.bouncycastle.asn1.x509.Extension;
import org.kg.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.kg.bouncycastle.asn1.x509.KeyUsage;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificate;
import org.kg.bouncycastle.asn1.x509.Time;
import org.kg.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Test material of the stand-in server, made at construction.
 */
public final class GmMaterial {

    public static final String PROVIDER = "KGBC";
    public static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";
    public static final String SM2_CURVE_OID = "1.2.156.10197.1.301";
    public static final String SM2_SIGNATURE_OID = "1.2.156.10197.1.501";
    public static final String SHA256_WITH_RSA_OID = "1.2.840.113549.1.1.11";
    /** Size of the seal picture in the GM seals, millimetres. */
    public static final int SEAL_WIDTH_MM = 40;
    public static final int SEAL_HEIGHT_MM = 40;
    /** Size of the PNG seal image, pixels. */
    public static final int IMAGE_PIXELS = 200;

    private static final long HOUR = 3600L * 1000L;
    private static final long DAY = 24L * HOUR;

    private final SecureRandom random = new SecureRandom();
    private final String[] esIds;
    private final String[] sealNames;

    private final Sm2Signer maker;
    private final byte[] makerCert;
    private final Sm2Signer signer;
    private final byte[] signerCertDer;
    private final X509Certificate signerCert;
    private final PrivateKey rsaKey;
    private final X509Certificate rsaCert;
    private final byte[] png;
    private final byte[][] sealsV4;
    private final byte[] sealV2;

    /**
     * Makes the material. Seal i gets the seal code esIds[i] and the name sealNames[i]; the
     * version 2 seal is made for seal 0.
     */
    public GmMaterial(String[] esIds, String[] sealNames) throws IOException, GeneralSecurityException {
        if (esIds.length == 0 || esIds.length != sealNames.length) {
            throw new IllegalArgumentException("esIds and sealNames must be of one non-zero length");
        }
        ensureProvider();
        this.esIds = esIds.clone();
        this.sealNames = sealNames.clone();
        Date now = new Date();
        Date certStart = new Date(now.getTime() - DAY);
        Date certEnd = new Date(now.getTime() + 3653L * DAY);

        X500Name makerName = new X500Name("CN=Stand-in Seal Maker,O=Stand-in Test,C=CN");
        X500Name signerName = new X500Name("CN=Stand-in Signer,O=Stand-in Test,C=CN");
        this.maker = new Sm2Signer(random);
        ExtensionsGenerator makerExt = new ExtensionsGenerator();
        makerExt.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        makerExt.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
                | KeyUsage.digitalSignature));
        this.makerCert = sm2Certificate(makerName, makerName, maker, maker, certStart, certEnd, makerExt);

        this.signer = new Sm2Signer(random);
        ExtensionsGenerator signerExt = new ExtensionsGenerator();
        signerExt.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.nonRepudiation));
        this.signerCertDer = sm2Certificate(makerName, signerName, signer, maker, certStart, certEnd, signerExt);
        this.signerCert = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER)
                .generateCertificate(new ByteArrayInputStream(signerCertDer));

        KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
        rsaGenerator.initialize(2048, random);
        KeyPair rsaPair = rsaGenerator.generateKeyPair();
        this.rsaKey = rsaPair.getPrivate();
        this.rsaCert = rsaCertificate(rsaPair, new X500Name("CN=Stand-in RSA Signer,O=Stand-in Test,C=CN"),
                certStart, certEnd);

        this.png = drawSealImage();

        Date validStart = new Date(now.getTime() - DAY);
        Date validEnd = new Date(now.getTime() + 1826L * DAY);
        List<byte[]> certList = Collections.singletonList(signerCertDer);
        this.sealsV4 = new byte[esIds.length][];
        for (int i = 0; i < esIds.length; i++) {
            sealsV4[i] = buildSealV4(esIds[i], sealNames[i], validStart, validEnd, certList);
        }
        this.sealV2 = buildSealV2(esIds[0], sealNames[0], validStart, validEnd, certList);
    }

    /** Registers the relocated BouncyCastle provider as "KGBC" unless it is there already. */
    public static void ensureProvider() {
        synchronized (GmMaterial.class) {
            if (Security.getProvider(PROVIDER) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
        }
    }

    // ---- seals ----

    /**
     * A version 4 GM seal signed by the maker: create date one hour ago, the given validity, the
     * given certificates (DER) in its cert list.
     */
    public byte[] buildSealV4(String esId, String sealName, Date validStart, Date validEnd, List<byte[]> certList)
            throws IOException {
        Date create = new Date(System.currentTimeMillis() - HOUR);
        ASN1EncodableVector header = vector(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("KGV1"));
        ASN1EncodableVector property = vector(new ASN1Integer(1), new DERUTF8String(sealName), new ASN1Integer(1),
                certSequence(certList), generalizedTime(create), generalizedTime(validStart),
                generalizedTime(validEnd));
        DERSequence esealInfo = new DERSequence(vector(new DERSequence(header), new DERIA5String(esId),
                new DERSequence(property), picture()));
        byte[] signature = maker.sign(esealInfo.getEncoded());
        return new DERSequence(vector(esealInfo, new DEROctetString(makerCert),
                new ASN1ObjectIdentifier(SM2_SIGNATURE_OID), new DERBitString(signature))).getEncoded();
    }

    /** {@link #buildSealV4(String, String, Date, Date, List)} with the seal code and name of seal 0. */
    public byte[] buildSealV4(Date validStart, Date validEnd, List<byte[]> certList) throws IOException {
        return buildSealV4(esIds[0], sealNames[0], validStart, validEnd, certList);
    }

    /**
     * A version 2 GM seal signed by the maker: create date one hour ago, the given validity, the
     * given certificates (DER) in its cert list.
     */
    public byte[] buildSealV2(String esId, String sealName, Date validStart, Date validEnd, List<byte[]> certList)
            throws IOException {
        Date create = new Date(System.currentTimeMillis() - HOUR);
        ASN1EncodableVector header = vector(new DERIA5String("ES"), new ASN1Integer(2), new DERIA5String("KGV1"));
        ASN1EncodableVector property = vector(new ASN1Integer(1), new DERUTF8String(sealName),
                certSequence(certList), utcTime(create), utcTime(validStart), utcTime(validEnd));
        DERSequence esealInfo = new DERSequence(vector(new DERSequence(header), new DERIA5String(esId),
                new DERSequence(property), picture(), new DERSequence()));
        DEROctetString cert = new DEROctetString(makerCert);
        ASN1ObjectIdentifier algorithm = new ASN1ObjectIdentifier(SM2_SIGNATURE_OID);
        byte[] signature = maker.sign(new DERSequence(vector(esealInfo, cert, algorithm)).getEncoded());
        DERSequence signInfo = new DERSequence(vector(cert, algorithm, new DERBitString(signature)));
        return new DERSequence(vector(esealInfo, signInfo)).getEncoded();
    }

    private DERSequence picture() {
        return new DERSequence(vector(new DERIA5String("png"), new DEROctetString(png),
                new ASN1Integer(SEAL_WIDTH_MM), new ASN1Integer(SEAL_HEIGHT_MM)));
    }

    private static DERSequence certSequence(List<byte[]> certList) {
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (byte[] cert : certList) {
            certs.add(new DEROctetString(cert));
        }
        return new DERSequence(certs);
    }

    private static DERGeneralizedTime generalizedTime(Date date) {
        return new DERGeneralizedTime(gmt("yyyyMMddHHmmss", date) + "Z");
    }

    private static DERUTCTime utcTime(Date date) {
        return new DERUTCTime(gmt("yyMMddHHmmss", date) + "Z");
    }

    static String gmt(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static ASN1EncodableVector vector(ASN1Encodable... items) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable item : items) {
            v.add(item);
        }
        return v;
    }

    // ---- certificates ----

    private byte[] sm2Certificate(X500Name issuer, X500Name subject, Sm2Signer subjectKey, Sm2Signer issuerKey,
            Date start, Date end, ExtensionsGenerator extensions) throws IOException {
        AlgorithmIdentifier keyAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EC_PUBLIC_KEY_OID),
                new ASN1ObjectIdentifier(SM2_CURVE_OID));
        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(keyAlgorithm, subjectKey.getPublicKey());
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_SIGNATURE_OID));
        TBSCertificate tbs = tbs(issuer, subject, publicKeyInfo, signatureAlgorithm, start, end, extensions);
        byte[] signature = issuerKey.sign(tbs.getEncoded());
        return new DERSequence(vector(tbs, signatureAlgorithm, new DERBitString(signature))).getEncoded();
    }

    private X509Certificate rsaCertificate(KeyPair pair, X500Name name, Date start, Date end)
            throws IOException, GeneralSecurityException {
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(
                ASN1Primitive.fromByteArray(pair.getPublic().getEncoded()));
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(SHA256_WITH_RSA_OID), DERNull.INSTANCE);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.nonRepudiation));
        TBSCertificate tbs = tbs(name, name, publicKeyInfo, signatureAlgorithm, start, end, extensions);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(pair.getPrivate(), random);
        rsa.update(tbs.getEncoded());
        byte[] der = new DERSequence(vector(tbs, signatureAlgorithm, new DERBitString(rsa.sign()))).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private TBSCertificate tbs(X500Name issuer, X500Name subject, SubjectPublicKeyInfo publicKeyInfo,
            AlgorithmIdentifier signatureAlgorithm, Date start, Date end, ExtensionsGenerator extensions) {
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(new BigInteger(63, random).add(BigInteger.ONE)));
        generator.setSignature(signatureAlgorithm);
        generator.setIssuer(issuer);
        generator.setSubject(subject);
        generator.setStartDate(new Time(start));
        generator.setEndDate(new Time(end));
        generator.setSubjectPublicKeyInfo(publicKeyInfo);
        generator.setExtensions(extensions.generate());
        return generator.generateTBSCertificate();
    }

    // ---- seal image ----

    private static byte[] drawSealImage() throws IOException {
        int size = IMAGE_PIXELS;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(220, 20, 30));
            g.setStroke(new BasicStroke(10f));
            g.draw(new Ellipse2D.Double(8, 8, size - 16, size - 16));
            g.setStroke(new BasicStroke(3f));
            g.draw(new Ellipse2D.Double(24, 24, size - 48, size - 48));
            double c = size / 2.0;
            double outer = size * 0.28;
            double inner = outer * 0.382;
            Path2D.Double star = new Path2D.Double();
            for (int i = 0; i < 10; i++) {
                double radius = (i % 2 == 0) ? outer : inner;
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                double px = c + radius * Math.cos(angle);
                double py = c + radius * Math.sin(angle);
                if (i == 0) {
                    star.moveTo(px, py);
                } else {
                    star.lineTo(px, py);
                }
            }
            star.closePath();
            g.fill(star);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- signing ----

    /** DER SM2 signature of SM3(Z || data) by the signer key. */
    public byte[] sm2Sign(byte[] data) {
        return signer.sign(data);
    }

    /** SHA1withRSA signature of data by the RSA key. */
    public byte[] rsaSign(byte[] data) throws GeneralSecurityException {
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(rsaKey);
        rsa.update(data);
        return rsa.sign();
    }

    // ---- accessors ----

    public byte[] getMakerCertDer() {
        return makerCert.clone();
    }

    public byte[] getSignerCertDer() {
        return signerCertDer.clone();
    }

    /** The signer certificate, parsed by the KGBC provider. */
    public X509Certificate getSignerCert() {
        return signerCert;
    }

    public X509Certificate getRsaCert() {
        return rsaCert;
    }

    public PrivateKey getRsaKey() {
        return rsaKey;
    }

    public byte[] getPng() {
        return png.clone();
    }

    public String getSealName(int index) {
        return sealNames[index];
    }

    /** The version 4 seal of seal 0. */
    public byte[] getSealV4() {
        return sealsV4[0].clone();
    }

    public byte[] getSealV4(int index) {
        return sealsV4[index].clone();
    }

    /** The version 2 seal (of seal 0). */
    public byte[] getSealV2() {
        return sealV2.clone();
    }
}
