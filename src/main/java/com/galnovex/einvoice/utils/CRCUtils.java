/*
 * Turns a Base64 QR payload into text and computes a checksum: Base64Decode yields the raw bytes
 * as one char each, Utf8to16 reinterprets those chars as UTF-8, and getCRC16 hashes a string's
 * UTF-8 bytes.
 */
package com.galnovex.einvoice.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 发票抬头二维码的解码与CRC校验
 * 校验码为CRC-16/CCITT-FALSE(多项式0x1021,初值0xFFFF),对文本的UTF-8字节计算,4位小写十六进制
 */

public class CRCUtils {

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // Base64解码,每个字节作为一个字符返回(UTF-8字节串)
    public static String Base64Decode(String str) {
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so no byte is lost and
        // Utf8to16 can recover them exactly.
        return new String(Base64.decode(str, Base64.DEFAULT), ISO_8859_1);
    }

    // UTF-8字节串转为(UTF-16)字符串
    public static String Utf8to16(String str) {
        return new String(str.getBytes(ISO_8859_1), UTF_8);
    }

    public static String getCRC16(String str) {
        int crc = 0xFFFF;
        for (byte b : str.getBytes(UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
            // Masking after each byte drops the bits shifted above 16.
            crc &= 0xFFFF;
        }
        // An empty string skips the loop and gives "ffff", the initial value.
        return String.format("%04x", crc);
    }
}
