/*
 * Checks a file against an expected MD5 by streaming it through a digest in 8 KB reads and
 * comparing the lowercase hex of the result.
 */
package com.milavan.cnalgorithm.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileChecker {

    /**
     * True when the file's MD5, as hex, equals md5 (case ignored). A missing or unreadable file
     * gives false.
     */
    public static boolean checkMd5(String path, String md5) {
        try (InputStream input = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so 0x0a gives "0a" and the 16-byte digest always gives
                // 32 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
