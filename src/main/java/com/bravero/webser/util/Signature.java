/*
 * Computes a keyed HMAC-SHA1 of a string and renders the result as hex.
 */
package com.bravero.webser.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名（RFC 2104 HMAC-SHA1），服务端校验与客户端签名共用
 */
public class Signature {

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * @return HMAC of data under key, as lowercase hex
	 */
	public static String calculateRFC2104HMAC(String data, String key) {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
			byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(raw.length * 2);
			for (byte b : raw) {
				// Masking with 0xf drops the sign extension of negative bytes: 0xff is -1, and (-1
				// >> 4) & 0xf is 15, so that byte becomes "ff".
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a bad key becomes an unchecked exception, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}
}
