/*
 * Computes and checks MD5 digests of files. verifyMd5 rejects empty input and hashes the file with
 * computeMd5. computeMd5 streams the file through MessageDigest and hex-encodes the result with
 * toHexString. verifyMd5 then compares that text with the expected digest, ignoring case.
 */
package com.ixlalor.opbackup.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final String MD5_ALGORITHM = "MD5";

    /**
     * @param md5String : the md5 string that provided by server when check for
     * updates
     * @param updateFile : the downloaded file, for checking if the md5Digest is
     * matching
     * @return true if the calculated digest matches md5String
     */
    public static boolean verifyMd5(String md5String, File updateFile) {
        if (TextUtils.isEmpty(md5String) || updateFile == null) {
            OpLog.logDebug("MD5", "MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = computeMd5(updateFile);
        if (calculatedDigest == null) {
            OpLog.logDebug("MD5", "calculatedDigest null");
            return false;
        }

        // These go through SilentLogger, whose output is switched off.
        SilentLogger.info("MD5", "Calculated digest: " + calculatedDigest);
        SilentLogger.info("MD5", "Provided digest: " + md5String);

        // Case is ignored because toHexString produces lowercase while the provided digest may not
        // be.
        return calculatedDigest.equalsIgnoreCase(md5String);
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or null when MD5 is unavailable or
     * reading fails. An empty file yields the digest of no bytes.
     */
    public static String computeMd5(File updateFile) {
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(MD5_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream fis = null;
        try {
            int read = 0;
            byte[] bytes = new byte[1024];
            fis = new FileInputStream(updateFile);
            // read returns -1 at end of file. Each chunk is copied into an array of exactly the
            // bytes read, so only those bytes reach the digest.
            while ((read = fis.read(bytes)) > 0) {
                byte[] readBytes = new byte[read];
                System.arraycopy(bytes, 0, readBytes, 0, read);
                digester.update(readBytes);
            }
            byte[] digest = digester.digest();

            return toHexString(digest);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255: byte -1 becomes 255, giving "ff". Byte
            // 10 gives "a", which is padded to "0a" so that every byte takes two characters.
            int value = b & 0xFF;
            String s = Integer.toHexString(value);
            if (s.length() == 1) {
                hexString.append("0").append(s);
            } else {
                hexString.append(s);
            }
        }

        return hexString.toString().toLowerCase();
    }
}
