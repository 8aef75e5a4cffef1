package com.jalnerex.androidcoresdk;

/**
 * Config values arrive encrypted under their config key: each character XOR the key's characters
 * in turn. The callers undo the Base64 around it.
 */
public class UrlDecryptor {

    public static String decrypt(String text, String key) {
        StringBuilder plain = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            plain.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return plain.toString();
    }
}
