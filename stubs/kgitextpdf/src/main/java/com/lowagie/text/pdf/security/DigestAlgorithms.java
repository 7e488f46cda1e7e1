// Stand-in: digest names of the PDF library family (com.KGitextpdf.text.pdf.security).
// Compiled as com.lowagie.text.pdf.security and relocated with OpenPDF.
package com.lowagie.text.pdf.security;

import java.util.HashMap;
import java.util.Map;

public class DigestAlgorithms {

    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> OIDS = new HashMap<>();

    static {
        add("1.2.840.113549.2.5", "MD5");
        add("1.3.14.3.2.26", "SHA1");
        add("2.16.840.1.101.3.4.2.4", "SHA224");
        add("2.16.840.1.101.3.4.2.1", "SHA256");
        add("2.16.840.1.101.3.4.2.2", "SHA384");
        add("2.16.840.1.101.3.4.2.3", "SHA512");
        add("1.2.156.10197.1.401", "SM3");
    }

    private static void add(String oid, String name) {
        NAMES.put(oid, name);
        OIDS.put(name, oid);
    }

    /** The digest name for an OID, or the OID itself when it is unknown. */
    public static String getDigest(String oid) {
        return NAMES.getOrDefault(oid, oid);
    }

    /** The OID of a digest name such as "SHA1" or "SHA-1", or null. */
    static String getAllowedDigest(String name) {
        return OIDS.get(name.toUpperCase().replace("-", ""));
    }
}
