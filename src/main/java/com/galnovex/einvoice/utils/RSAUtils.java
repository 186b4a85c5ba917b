/*
 * Builds an RSA public key from hex strings and encrypts text with it, giving the ciphertext back
 * as hex. Callers first get a key from getPublicKey and then pass it to encryptByPublicKey.
 */
package com.galnovex.einvoice.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密(密码传输用)
 */

public class RSAUtils {

    // 由十六进制的模数和指数生成公钥
    public static RSAPublicKey getPublicKey(String modulus, String exponent) {
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
            // Errors from the key spec or key factory are logged and return null, so callers check
            // the result before encrypting.
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 密文格式: data的UTF-8字节经"RSA/ECB/PKCS1Padding"加密,结果为小写十六进制(服务端按此解密)
    public static String encryptByPublicKey(String data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte b : encrypted) {
            // Masking with 0xFF makes the byte unsigned before formatting, so -1 becomes 255 and
            // prints as "ff". Each byte always yields exactly two digits.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
