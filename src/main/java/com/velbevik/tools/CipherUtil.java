/*
 * Decrypts and encrypts strings with DES and AES through the javax.crypto Cipher API. The CBC
 * variants take key, data and IV as hex text, which hexToBytes converts. The other DES and AES
 * string helpers carry ciphertext as Base642 text. Failure handling differs per method:
 * decryptDesCbc throws, decryptDesCbcOrNull returns null, the DES and AES string helpers return
 * fixed strings, and encryptAesEcb throws IllegalStateException.
 */
package com.velbevik.tools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {

    /**
     * Any failure reaches the caller, such as a wrong key or IV length or bad padding.
     */
    public static String decryptDesCbc(
            final String keyHexString,
            final String valueHexString,
            final String ivHexString)
            throws Exception {
        Cipher desCipher;
        SecretKeySpec keySpec;
        desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DES needs an 8-byte key and CBC an 8-byte IV, so both hex strings should hold 16 digits.
        keySpec = new SecretKeySpec(hexToBytes(keyHexString), "DES");
        desCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(hexToBytes(ivHexString)));
        // The decrypted bytes become text in the platform default charset.
        return new String(desCipher.doFinal(hexToBytes(valueHexString)));
    }

    private static byte[] hexToBytes(String s) {
        // Two hex digits make one byte; an odd trailing digit is dropped by the integer division.
        byte[] bts = new byte[s.length() / 2];
        for (int i = 0, j = 0; i < bts.length; i++) {
            // Digits are looked up in an uppercase alphabet. For example, "1F" gives (1 << 4) + 15
            // = 31, and results above 127 wrap to negative bytes in the cast.
            bts[i] = (byte) ((("0123456789ABCDEF".indexOf(s.charAt(j++)) << 4)
                    + "0123456789ABCDEF".indexOf(s.charAt(j++))));
        }
        return bts;
    }

    /**
     * Same steps as decryptDesCbc, but any failure yields null instead of an exception.
     */
    public static String decryptDesCbcOrNull(
            final String keyHexString,
            final String valueHexString,
            final String ivHexString) {

        try {
            Cipher desCipher;
            SecretKeySpec keySpec;

            desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            keySpec = new SecretKeySpec(hexToBytes(keyHexString), "DES");

            desCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(hexToBytes(ivHexString)));

            return new String(desCipher.doFinal(hexToBytes(valueHexString)));

        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptDesEcb(final String key, final String value) {
        try {
            // The ciphertext arrives as Base642 text and is decoded first.
            byte[] valueBytes = Base642.decode(value);

            // DESKeySpec uses the first 8 bytes of the UTF-8 key. A shorter key throws, which ends
            // in the "_" result.
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));

            SecretKey keyFactory = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            // With no mode or padding named, the provider's default DES transformation applies.
            // encryptDesEcb requests the same one, so the two match.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory);

            return new String(cipher.doFinal(valueBytes));
        } catch (Exception e) {
            // Any failure, including bad Base642 input or bad padding, returns "_" rather than
            // null.
            return "_";
        }
    }

    public static String encryptDesEcb(final String key, final String value) {
        try {
            DESKeySpec keySpec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));

            SecretKey keyFactory = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory);

            return Base642.encode(cipher.doFinal(valueBytes));
        } catch (Exception e) {
            // Any failure returns this fixed string.
            return "noActivityFound";
        }
    }

    public static byte[] encryptAesEcb(final byte[] message, final String key) {
        byte[] encrypted = null;
        try {
            // The key bytes use the platform default charset and must total 16, 24 or 32 for AES,
            // or init throws.
            byte[] raw = key.getBytes();
            SecretKey skeySpec = new SecretKeySpec(raw, "AES");

            Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
            c.init(Cipher.ENCRYPT_MODE, skeySpec);

            // getOutputSize leaves room for the padded result; for example, a 20-byte message pads
            // to 32 bytes.
            encrypted = new byte[c.getOutputSize(message.length)];

            // update writes from offset 0 and returns its byte count, which becomes the offset
            // where doFinal writes the rest.
            c.doFinal(encrypted, c.update(message, 0, message.length, encrypted, 0));
        } catch (Exception e) {
            // The cause is attached to the thrown exception.
            throw new IllegalStateException("AES encryption failed", e);
        }
        return encrypted;
    }

    public static String decryptAesEcb(final String key, final String value) {
        try {
            byte[] valueBytes = Base642.decode(value);

            // Uses the same key bytes and transformation as encryptAesEcb.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding");
            c.init(Cipher.DECRYPT_MODE, skeySpec);

            return new String(c.doFinal(valueBytes));
        } catch (Exception e) {
            // Failure returns "_", as in decryptDesEcb.
            return "_";
        }
    }

}
