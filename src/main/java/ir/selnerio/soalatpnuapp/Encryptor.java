/*
 * Encrypts a string with AES in ECB mode and returns it as Base64 without line breaks, or null if
 * anything fails. The key comes from a fixed salt, optionally joined by "|" to the value of
 * AppUtils.getSignatureHash, then hashed.
 */
package ir.selnerio.soalatpnuapp;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    private static String secretSalt;

    public static String encryptWithDefaultKey(String value, Context context) {
        // The value is wrapped in braces before encryption, so "abc" becomes "{abc}", encrypted
        // with deviceSalt on.
        return encrypt("{" + value + "}", true, context);
    }


    public static String encrypt(String value, boolean deviceSalt, Context context) {
        // The salt is set again on every call, so encrypt needs no prior setup.
        initSalt();
        try {
            byte[] inputBytes = value.getBytes();
            String keyString = secretSalt;
            if (deviceSalt && context != null) {
                keyString += "|" + AppUtils.getSignatureHash(context);

            }
            byte[] keyBytes = keyString.getBytes();
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            // SHA-1 yields 20 bytes, and the first 16 form an AES-128 key.
            keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128 bit
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            byte[] output = aesEncryptEcb(key.getEncoded(), inputBytes);
            return Base64.encodeToString(output, Base64.NO_WRAP);

        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    public static void initSalt() {
    	secretSalt = "SECRET_SALT_PLACEHOLDER";
    }

    private static byte[] aesEncryptEcb(byte[] keyBytes, byte[] plaintext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeyspec = new SecretKeySpec(keyBytes, "AES");
        // PKCS5 padding rounds the output up to the next 16-byte block, so a 5-byte input yields
        // 16 bytes, or 24 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        byte[] encrypted = cipher.doFinal(plaintext);
        return encrypted;
    }
}
