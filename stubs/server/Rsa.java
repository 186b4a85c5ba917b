// Stands in for the app's server (and WeChat's): the RSA key pair made at start. The app encrypts passwords
// with the public key (hex modulus and exponent from /cas/v1/pubkey) as utils.RSAUtils does:
// UTF-8 bytes, "RSA/ECB/PKCS1Padding", lower-case hex, then "_encrypted" appended.
package server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

final class Rsa {
    private static final String SUFFIX = "_encrypted";
    private final KeyPair pair;

    Rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            pair = g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String modulusHex() {
        return ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
    }

    String exponentHex() {
        return ((RSAPublicKey) pair.getPublic()).getPublicExponent().toString(16);
    }

    /** The password in "<hex ciphertext>_encrypted"; null when it does not decrypt with this key. */
    String decrypt(String sent) {
        if (sent == null || !sent.endsWith(SUFFIX)) return null;
        String hex = sent.substring(0, sent.length() - SUFFIX.length());
        if (hex.isEmpty() || !hex.matches("[0-9a-fA-F]+")) return null;
        if (hex.length() % 2 == 1) hex = "0" + hex;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        int block = (((RSAPublicKey) pair.getPublic()).getModulus().bitLength() + 7) / 8;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            StringBuilder plain = new StringBuilder();
            for (int off = 0; off < data.length; off += block) {
                byte[] chunk = new byte[block];
                int n = Math.min(block, data.length - off);
                System.arraycopy(data, off, chunk, block - n, n);
                plain.append(new String(cipher.doFinal(chunk), StandardCharsets.UTF_8));
            }
            return plain.toString();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
