/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, producing and accepting
 * Base64 text. The key string is built once at class load by getValue and decoded through
 * Base64.decodeIgnoringWhitespace on every call, so both directions use the same key. encrypt
 * first pads the text with spaces to a multiple of 16 characters, and decrypt returns those spaces
 * still attached.
 */
package com.solsatra.android.startup;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static String secretKey = getValue();
    
    private AesCipher() {
        // Do nothing constructor
    }
    
    /**
     * AES encryption/decryption
     **/
    public static String encrypt(String plainText) {
        byte[] encrypted = null;

        try {
            // A null input fails here inside the try block, so it surfaces as an
            // IllegalStateException rather than a bare NullPointerException.
            plainText = padToBlockSize(plainText);
            
            Key aeskey = new SecretKeySpec(Base64.decodeIgnoringWhitespace(secretKey), "AES");

            Cipher aescipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            aescipher.init(Cipher.ENCRYPT_MODE, aeskey);

            // getBytes here and new String in decrypt both use the platform default charset, so
            // both sides must run with the same one.
            encrypted = aescipher.doFinal(plainText.getBytes());

        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }

        return new String(Base64.encodeAll(encrypted));
    }



    public static String decrypt(String encrypted) {
        byte[] decrypted = null;
        try {
            Key key = new SecretKeySpec(Base64.decodeIgnoringWhitespace(secretKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, key);

            decrypted = cipher.doFinal(Base64.decodeIgnoringWhitespace(encrypted));

        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }

        return new String(decrypted);
    }
    
    /**
     * For a 20-character message, modulo is 4 and 12 spaces are appended, giving 32 characters.
     * Lengths of 0 or 16 come back unchanged.
     */
    public static String padToBlockSize(String message) {
        if ((message.length() % 16) > 0) {
            int modulo = (message.length() % 16);
            int padding = 16 - modulo;
            if (padding > 0 && padding < 16) {
                StringBuffer paddedString = new StringBuffer(padding + message.length());
                paddedString.insert(0, message);
                for (int i = 16 - modulo; i > 0; i--) {
                    paddedString.append(" ");
                }
                return paddedString.toString();
            }
        }
        return message;
    }
    
    private static String getValue() {
        byte[] byt = new byte[25];
        byte[] registro = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
            (byte) 0x00, (byte) 0x00};
        //Constant to initialize the OBF shift
        //get only 24 numbers, excluding the last one (25)
        byt[0] = 118;
        // Each of bytes 1 to 23 is the previous byte plus the table entry at the same index. Only
        // the first 24 bytes become the key string.
        for (int k = 1; k < 24; k++) {
            byt[k] = (byte) (byt[k - 1] + registro[k]);
        }
        return (new String(byt, 0, 24));
        
    }
}
