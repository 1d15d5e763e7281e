package com.android.secureprefs;

import com.android.storage.secureprefs.errors.Base64;
import com.android.secureprefs.errors.MalformedDataException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesObfuscator implements Obfuscator {
        private static final byte[] ivBytes = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
        private final Cipher encryptCipher;
        private final Cipher decryptCipher;

        /**
         * The password is passwordPrefix followed by passwordSuffix, stretched with 1024
         * iterations into 256 bits; those key bytes are then relabelled with keyAlgorithm, and any
         * GeneralSecurityException becomes an unchecked RuntimeException.
         */
        public AesObfuscator(byte[] salt, String passwordPrefix, String passwordSuffix, String keyAlgorithm) {
            byte[] iv;
            try {
                SecretKey generateSecret = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC").generateSecret(new PBEKeySpec((passwordPrefix + passwordSuffix).toCharArray(), salt, 1024, 256));
                SecretKeySpec secretKeySpec = new SecretKeySpec(generateSecret.getEncoded(), keyAlgorithm);
                this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv = ivBytes));
                this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                this.decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("", e);
            }
        }

        @Override
        public final String obfuscate(String value) {
            if (value == null) {
                return null;
            }
            try {
                // doFinal returns the cipher to its initialized state, which lets one Cipher serve
                // every call; any failure here returns an empty string instead of throwing.
                return Base64.encode(this.encryptCipher.doFinal(("com.velbevik.lvl.AESObfuscator-1|" + value).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public final String unobfuscate(String value) throws ValidationException {
            if (value == null) {
                return null;
            }
            try {
                String decrypted = new String(this.decryptCipher.doFinal(Base64.decode(value)), StandardCharsets.UTF_8);
                // Decrypted text must start with the prefix written by obfuscate
                if (decrypted.indexOf("com.velbevik.lvl.AESObfuscator-1|") == 0) {
                    // 33 is the length of the prefix, so this strips exactly the prefix and
                    // returns the original value.
                    return decrypted.substring(33, decrypted.length());
                }
                throw new ValidationException("");
            } catch (MalformedDataException e) {
                throw new ValidationException("");
            } catch (IllegalBlockSizeException e) {
                throw new ValidationException("");
            } catch (BadPaddingException e) {
                throw new ValidationException("");
            }
        }
    }
