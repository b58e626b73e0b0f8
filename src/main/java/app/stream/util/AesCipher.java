/*
 * Decrypts one whole buffer with AES-CBC. The key must be 16, 24 or 32 bytes and the IV 16 bytes,
 * and a wrong key or bad padding makes doFinal throw.
 */
package app.stream.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private AesCipher() {}

    /** AES in CBC mode with PKCS#5 padding. */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
