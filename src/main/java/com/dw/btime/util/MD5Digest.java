/*
 * Produces lowercase hexadecimal MD5 digests. A string is hashed through an instance that reuses
 * one MessageDigest and one StringBuffer across calls. A file's contents are hashed through static
 * methods that create their own digest. Both paths turn each digest byte into two hex characters.
 */
package com.dw.btime.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The utility class for md5crypt
 */
public class MD5Digest {
	/**
	 * Created in the constructor and reused by md5crypt; digest() resets it after each call, so
	 * each call hashes only its own input.
	 */
	public MessageDigest digest = null;
	public StringBuffer hexBuffer = null;

	/**
	 * @throws java.security.NoSuchAlgorithmException
	 */
	public MD5Digest() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("MD5");
		hexBuffer = new StringBuffer();
	}

	/**
	 * Null or empty input returns an empty string, not the digest of zero bytes. The string is
	 * encoded with the platform default charset before hashing, and each call overwrites the
	 * shared buffer.
	 */
	public String md5crypt(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		hexBuffer.setLength(0);
		byte[] digested = digest.digest(str.getBytes());
		for (int i = 0; i < digested.length; i++) {
			hexBuffer.append(toHex(digested[i]));
		}
		return hexBuffer.toString();
	}


	/**
	 * Masks after shifting, so a negative byte still maps into 0-15: 0xAF (-81) shifts to -6,
	 * masks to 10, and yields "af".
	 */
	public static String byteToHex(byte b) {
        char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9','a', 'b', 'c', 'd', 'e', 'f' };
        char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
        return new String(array);
    }
	
	/**
	 * Gives the same mapping as byteToHex; masking with 0xf0 before the shift strips the
	 * sign-extended bits.
	 */
	public String toHex(byte b) {
		char[] array = { "0123456789abcdef".charAt((b & 0xf0) >> 4),
				"0123456789abcdef".charAt(b & 0xf) };
		return new String(array);
	}

    /**
     * Computes the MD5 hex string of a file, or null if it can't be read.
     */
    public static String getFileMD5(File file) {
        // A missing path or a directory returns null before anything is read.
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in=null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Feeds the file in chunks of up to 1024 bytes and passes only the len bytes actually
            // read, so a short final read adds no stale bytes.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, the stream is closed if it was opened, and null is returned.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        byte[] digestbyte = digest.digest();
        StringBuffer hexString = new StringBuffer();
        int digestlen = digestbyte.length;
        for (int i = 0; i < digestlen; i++) {
            hexString.append(byteToHex(digestbyte[i]));
        }
        return hexString.toString();
    }
    /**
     * Wraps the name in a File and applies the same rules.
     */
    public static String getFileMD5(String fileName) {
        File file = new File(fileName);
        return getFileMD5(file);
    }
}
