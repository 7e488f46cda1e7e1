// Stand-in: the PKCS#7 (CMS SignedData) builder and reader of the PDF library family
// (com.KGitextpdf.text.pdf.security), written on BouncyCastle 1.50's ASN.1 classes. Compiled as
// com.lowagie / org.bouncycastle and relocated to com.KGitextpdf / org.kg.bouncycastle.
package com.lowagie.text.pdf.security;

import com.lowagie.text.pdf.PdfName;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;

public class PdfPKCS7 {

    private static final String ID_DATA = "1.2.840.113549.1.7.1";
    private static final String ID_SIGNED_DATA = "1.2.840.113549.1.7.2";
    private static final String ID_RSA = "1.2.840.113549.1.1.1";

    private Certificate[] chain;
    private String digestAlgorithmOid;
    private String encryptionAlgorithmOid;
    private byte[] digest;

    /** A signer whose signature is computed outside and handed in with setExternalDigest. */
    public PdfPKCS7(PrivateKey privKey, Certificate[] certChain, String hashAlgorithm, String provider,
                    ExternalDigest interfaceDigest, boolean hasRSAdata) {
        // Here privKey, provider, interfaceDigest and hasRSAdata are ignored; the library's class
        // signs with a given key and keeps RSA data when hasRSAdata is set.
        this.chain = certChain;
        this.digestAlgorithmOid = DigestAlgorithms.getAllowedDigest(hashAlgorithm);
        if (this.digestAlgorithmOid == null) {
            // IllegalArgumentException here, where the library throws NoSuchAlgorithmException.
            throw new IllegalArgumentException("Unknown hash algorithm: " + hashAlgorithm);
        }
        // Fixed to RSA, while the library takes the algorithm from the private key.
        this.encryptionAlgorithmOid = ID_RSA;
    }

    /** Reads a ContentInfo holding SignedData with one SignerInfo. */
    public PdfPKCS7(byte[] contentsKey, PdfName filterSubtype, String provider) {
        try {
            // Only the digest and encryption algorithms and the signature value are read; the
            // library also parses certificates and signed attributes, and the arguments
            // filterSubtype and provider are ignored here.
            ASN1Sequence contentInfo = (ASN1Sequence) ASN1Primitive.fromByteArray(contentsKey);
            if (!ID_SIGNED_DATA.equals(((ASN1ObjectIdentifier) contentInfo.getObjectAt(0)).getId())) {
                throw new IllegalArgumentException("Not a signed data object.");
            }
            ASN1Sequence signedData = (ASN1Sequence) ((ASN1TaggedObject) contentInfo.getObjectAt(1)).getObject();
            ASN1Set signerInfos = (ASN1Set) signedData.getObjectAt(signedData.size() - 1);
            ASN1Sequence signerInfo = (ASN1Sequence) signerInfos.getObjectAt(0);
            this.digestAlgorithmOid = ((ASN1ObjectIdentifier) ((ASN1Sequence) signerInfo.getObjectAt(2)).getObjectAt(0)).getId();
            int next = 3;
            if (signerInfo.getObjectAt(next) instanceof ASN1TaggedObject) {
                next++; // signed attributes
            }
            this.encryptionAlgorithmOid = ((ASN1ObjectIdentifier) ((ASN1Sequence) signerInfo.getObjectAt(next)).getObjectAt(0)).getId();
            this.digest = ((ASN1OctetString) signerInfo.getObjectAt(next + 1)).getOctets();
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't decode PKCS7SignedData object", e);
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a valid PKCS#7 object", e);
        }
    }

    public void setExternalDigest(byte[] signature, byte[] rsaData, String encryptionAlgorithm) {
        this.digest = signature;
        // Only RSA or null is accepted and rsaData is dropped; the library also maps other names
        // such as DSA and keeps the RSA data.
        if (encryptionAlgorithm != null && !"RSA".equals(encryptionAlgorithm)) {
            throw new IllegalArgumentException("Unknown encryption algorithm: " + encryptionAlgorithm);
        }
    }

    /** The signature value of the SignerInfo. */
    public byte[] getDigest() {
        return digest;
    }

    /** For example "SHA1withRSA". */
    public String getDigestAlgorithm() {
        String encryption = ID_RSA.equals(encryptionAlgorithmOid) ? "RSA" : encryptionAlgorithmOid;
        return DigestAlgorithms.getDigest(digestAlgorithmOid) + "with" + encryption;
    }

    public byte[] getEncodedPKCS7() {
        try {
            ASN1EncodableVector digestAlgorithm = new ASN1EncodableVector();
            digestAlgorithm.add(new ASN1ObjectIdentifier(digestAlgorithmOid));
            digestAlgorithm.add(DERNull.INSTANCE);

            ASN1EncodableVector certificates = new ASN1EncodableVector();
            for (Certificate certificate : chain) {
                certificates.add(ASN1Primitive.fromByteArray(certificate.getEncoded()));
            }

            X509Certificate signer = (X509Certificate) chain[0];
            ASN1EncodableVector issuerAndSerial = new ASN1EncodableVector();
            issuerAndSerial.add(ASN1Primitive.fromByteArray(signer.getIssuerX500Principal().getEncoded()));
            issuerAndSerial.add(new ASN1Integer(signer.getSerialNumber()));

            ASN1EncodableVector encryptionAlgorithm = new ASN1EncodableVector();
            encryptionAlgorithm.add(new ASN1ObjectIdentifier(encryptionAlgorithmOid));
            encryptionAlgorithm.add(DERNull.INSTANCE);

            ASN1EncodableVector signerInfo = new ASN1EncodableVector();
            signerInfo.add(new ASN1Integer(1));
            signerInfo.add(new DERSequence(issuerAndSerial));
            signerInfo.add(new DERSequence(digestAlgorithm));
            signerInfo.add(new DERSequence(encryptionAlgorithm));
            signerInfo.add(new DEROctetString(digest));

            ASN1EncodableVector contentInfoData = new ASN1EncodableVector();
            contentInfoData.add(new ASN1ObjectIdentifier(ID_DATA));

            ASN1EncodableVector signedData = new ASN1EncodableVector();
            signedData.add(new ASN1Integer(1));
            signedData.add(new DERSet(new DERSequence(digestAlgorithm)));
            signedData.add(new DERSequence(contentInfoData));
            signedData.add(new DERTaggedObject(false, 0, new DERSet(certificates)));
            signedData.add(new DERSet(new DERSequence(signerInfo)));

            ASN1EncodableVector contentInfo = new ASN1EncodableVector();
            contentInfo.add(new ASN1ObjectIdentifier(ID_SIGNED_DATA));
            contentInfo.add(new DERTaggedObject(0, new DERSequence(signedData)));
            return new DERSequence(contentInfo).getEncoded();
        } catch (IOException | CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
