package com.evvania.katalon.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes values the program stored encrypted (AES/GCM, Base64 text of IV then cipher text) with
 * the key of this user on this machine.
 */
public class CryptoUtil {

    private static final int IV_LENGTH = 12;

    private CryptoUtil() {
    }

    /**
     * An encrypted value with the key it is read with.
     */
    public static class CryptoInfo {
        private final byte[] data;

        private final char[] secret;

        public CryptoInfo(byte[] data, char[] secret) {
            this.data = data;
            this.secret = secret;
        }
    }

    /**
     * The stored Base64 value with the default key: the user's name on this machine.
     */
    public static CryptoInfo getDefault(String encoded) throws IOException {
        try {
            return new CryptoInfo(Base64.getDecoder().decode(encoded), System.getProperty("user.name").toCharArray());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String decode(CryptoInfo info) throws GeneralSecurityException, IOException {
        if (info.data.length <= IV_LENGTH) {
            throw new IOException("Encrypted value too short");
        }
        byte[] salt = CryptoUtil.class.getName().getBytes(StandardCharsets.UTF_8);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(info.secret, salt, 65536, 128))
                .getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, info.data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(info.data, IV_LENGTH, info.data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
