/*
 * Encrypts and decrypts byte arrays with AES in CFB mode under a key derived from a secret string
 * with PBKDF2, and converts bytes to and from Base64 without line breaks. Each encrypt call draws
 * a fresh IV and puts it in front of the ciphertext, and decrypt reads it back from there, so both
 * sides need only the same secret.
 */
package com.ralrelix.internal.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    private static SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    public AesCipher(String secret) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A fixed 8-byte salt makes one secret derive the same key in every instance, which
        // decrypt relies on.
        this(secret, new byte[8]);
    }

    //encryption and decryption must use the same key
    private AesCipher(String secret, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 3 iterations and a 128-bit output give a 16-byte key, so AES-128 is used.
        PBEKeySpec pbkeySpec = new PBEKeySpec(secret.toCharArray(), salt, 3, 128);
        SecretKey secretKey = factory.generateSecret(pbkeySpec);
        byte[] enc = secretKey.getEncoded();

        key = new SecretKeySpec(enc, "AES");
    }

    public static byte[] decodeBase64(String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] raw) {
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    public byte[] encrypt(byte[] raw) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        //new random initialization vector always
        byte[] initializationVector = new byte[16];
        // Drawn from the shared static SecureRandom, so two encryptions of the same input differ.
        random.nextBytes(initializationVector);
        IvParameterSpec iv = new IvParameterSpec(initializationVector);

        Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(raw);

        // Layout is IV in bytes 0 to 15, then the ciphertext; for example 32 ciphertext bytes give
        // a 48-byte result.
        byte[] combined = new byte[initializationVector.length + encrypted.length];
        System.arraycopy(initializationVector, 0, combined, 0, initializationVector.length);
        System.arraycopy(encrypted, 0, combined, initializationVector.length, encrypted.length);

        //message contents:
        //16 byte random initialization vector
        //next n bytes is the cipher text
        return combined;
    }

    public byte[] decrypt(byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] initializationVector = new byte[16];
        // The input must hold at least the 16 IV bytes; a shorter array makes this copy throw
        // IndexOutOfBoundsException.
        System.arraycopy(encrypted, 0, initializationVector, 0, initializationVector.length);
        IvParameterSpec iv = new IvParameterSpec(initializationVector);

        byte[] encryptedRaw = new byte[encrypted.length - initializationVector.length];
        System.arraycopy(encrypted, initializationVector.length, encryptedRaw, 0, encryptedRaw.length);

        Cipher cipher = Cipher.getInstance("AES/CFB/PKCS5Padding");
        // Only the key from the same secret restores the plaintext; another key makes doFinal fail
        // or return wrong bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(encryptedRaw);
    }
}
