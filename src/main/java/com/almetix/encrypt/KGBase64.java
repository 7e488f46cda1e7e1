/*
 * Base64 codec driven by a per-instance table of 64 symbols plus one pad character. setBase64Table
 * builds the encode array and a 128-slot reverse map that decode uses. The constructor installs
 * the standard table, so encode and decode work right away. The table lives in mutable fields, so
 * changing it on a shared instance changes every later call on that instance.
 */
package com.almetix.encrypt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Base64 编解码。默认为标准字母表（A-Z a-z 0-9 + /）及填充符 '='，
 * 可用 setBase64Table 换成自定义的64个符号加1个填充符。
 * 编码不换行；解码时跳过字母表以外的字符（换行、空格等），遇到填充符结束。
 */
public class KGBase64 {

    private static final String DEFAULT_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private char[] encodeTable;
    private char pad;
    private int[] decodeTable;

    public KGBase64() {
        setBase64Table(DEFAULT_TABLE);
    }

    /**
     * 设置编码表
     * @param table 65个字符：前64个为编码符号，最后一个为填充符
     */
    public void setBase64Table(String table) {
        if (table == null || table.length() != 65) {
            throw new IllegalArgumentException("Base64编码表必须为64个符号加1个填充符");
        }
        char[] chars = table.toCharArray();
        int[] decode = new int[128];
        // -1 marks characters outside the table. A repeated character finds its slot already set
        // and is rejected, and because the pad is included it cannot also be a symbol.
        Arrays.fill(decode, -1);
        for (int i = 0; i < 65; i++) {
            char c = chars[i];
            if (c >= 128 || decode[c] != -1) {
                throw new IllegalArgumentException("Base64编码表含有非ASCII或重复字符：" + c);
            }
            // Each slot holds the table position. The pad gets 64, but decode tests for the pad
            // before looking it up, so 64 never enters the bit buffer.
            decode[c] = i;
        }
        this.encodeTable = Arrays.copyOf(chars, 64);
        this.pad = chars[64];
        this.decodeTable = decode;
    }

    /**
     * 编码
     * @param data 原文
     * @return Base64字符串（不换行）
     */
    public String encode(byte[] data) {
        // The capacity is the exact output length, 4 characters per started 3-byte group; for
        // example 5 bytes give (7/3)*4 = 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        int i = 0;
        for (; i + 3 <= data.length; i += 3) {
            // Three bytes are packed into 24 bits and split into four 6-bit indices, starting from
            // the high end.
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            sb.append(encodeTable[(n >>> 18) & 0x3f]);
            sb.append(encodeTable[(n >>> 12) & 0x3f]);
            sb.append(encodeTable[(n >>> 6) & 0x3f]);
            sb.append(encodeTable[n & 0x3f]);
        }
        // One leftover byte gives two symbols and two pads, two give three symbols and one pad.
        // For example the single byte 77 ('M') gives indices 19 and 16, "TQ==" with the standard
        // table.
        int rest = data.length - i;
        if (rest == 1) {
            int n = (data[i] & 0xff) << 16;
            sb.append(encodeTable[(n >>> 18) & 0x3f]);
            sb.append(encodeTable[(n >>> 12) & 0x3f]);
            sb.append(pad).append(pad);
        } else if (rest == 2) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            sb.append(encodeTable[(n >>> 18) & 0x3f]);
            sb.append(encodeTable[(n >>> 12) & 0x3f]);
            sb.append(encodeTable[(n >>> 6) & 0x3f]);
            sb.append(pad);
        }
        return sb.toString();
    }

    /**
     * 解码
     * @param data Base64字符串，编码表以外的字符被跳过
     * @return 原文
     */
    public byte[] decode(String data) {
        // The capacity is only an initial estimate; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length() * 3 / 4);
        int n = 0;
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // The first pad ends decoding, and anything after it is ignored.
            if (c == pad) {
                break;
            }
            // Characters of 128 or above, and any not in the table, are skipped, so line breaks
            // and spaces do not count.
            int v = c < 128 ? decodeTable[c] : -1;
            if (v < 0) {
                continue;
            }
            // Each symbol adds 6 bits; after four symbols n holds 24 bits, which are written out
            // as three bytes.
            n = (n << 6) | v;
            count++;
            if (count == 4) {
                out.write((n >>> 16) & 0xff);
                out.write((n >>> 8) & 0xff);
                out.write(n & 0xff);
                n = 0;
                count = 0;
            }
        }
        // Two leftover symbols (12 bits) give one byte and three give two bytes, while a single
        // leftover symbol gives nothing. For example "TQ" gives n = 19<<6|16 = 1232, and 1232>>>4
        // = 77.
        if (count == 2) {
            out.write((n >>> 4) & 0xff);
        } else if (count == 3) {
            out.write((n >>> 10) & 0xff);
            out.write((n >>> 2) & 0xff);
        }
        return out.toByteArray();
    }
}
