/*
 * Decodes as UTF-8, so "a%20b+c" becomes "a b c"; any exception during decoding returns the input
 * unchanged.
 */
package com.bravero.webser.util;

import java.net.URLDecoder;

public class Util {

	/**
	 * URL解码（UTF-8）；无法解码的值原样返回
	 */
	public static String paramURIDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
