/*
 * Stand-in for com.google.android.vending.licensing.AESObfuscator of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates with AES/CBC. The AES key and the HMAC key are derived (PBKDF2) from the salt, the
 * application id and the device id. The result is Base64 of IV, cipher text and an HMAC over
 * both; the plain text starts with the key, so a value only reads back under its own key.
 */
public class AESObfuscator implements Obfuscator {

    private static final String UTF8 = "UTF-8";
    private static final String SEPARATOR = "|";
    private static final int ITERATIONS = 1024;
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final SecretKeySpec cipherKey;
    private final SecretKeySpec macKey;
    private final SecureRandom random = new SecureRandom();

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, ITERATIONS, 512);
            byte[] keys = factory.generateSecret(spec).getEncoded();
            cipherKey = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 32), "AES");
            macKey = new SecretKeySpec(Arrays.copyOfRange(keys, 32, 64), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal((key + SEPARATOR + original).getBytes(UTF8));

            byte[] result = new byte[IV_LENGTH + encrypted.length + MAC_LENGTH];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            System.arraycopy(mac(result, IV_LENGTH + encrypted.length), 0, result, IV_LENGTH + encrypted.length, MAC_LENGTH);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(obfuscated, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        if (data.length < IV_LENGTH + MAC_LENGTH + 16) {
            throw new ValidationException("Value too short");
        }
        int macOffset = data.length - MAC_LENGTH;
        try {
            if (!MessageDigest.isEqual(mac(data, macOffset), Arrays.copyOfRange(data, macOffset, data.length))) {
                throw new ValidationException("Value not made by this obfuscator");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(data, 0, IV_LENGTH));
            String plain = new String(cipher.doFinal(data, IV_LENGTH, macOffset - IV_LENGTH), UTF8);
            String header = key + SEPARATOR;
            if (!plain.startsWith(header)) {
                throw new ValidationException("Value stored under another key");
            }
            return plain.substring(header.length());
        } catch (GeneralSecurityException e) {
            throw new ValidationException(e.getMessage());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private byte[] mac(byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
