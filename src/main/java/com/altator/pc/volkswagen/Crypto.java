package com.altator.pc.volkswagen;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that Caching keeps in the Setter table: AES/CBC with a random IV in front of
 * the cipher text, the whole as Base64 text.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY = "ALTATOR-SETTER";

    private static SecretKeySpec getKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(KEY.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * 加密
     * @param value 明文
     * @return Base64 密文
     */
    public static String encrypt(String value) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(body, 0, all, IV_LENGTH, body.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /**
     * 解密
     * @param value encrypt 的结果
     * @return 明文
     */
    public static String decrypt(String value) throws Exception {
        byte[] all = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
