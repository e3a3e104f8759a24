/*
 * Converts non-negative numbers to and from base-62 strings, most significant digit first, with
 * digit values ordered lowercase letters, then uppercase letters, then digits.
 */
package com.dw.btime.util;

public class ShortUrlUtil {
	
	/**
	 * Emits the lowest digit first and reverses at the end: 62 yields 'a' then 'b', giving "ba".
	 * Zero or negative input gives an empty string.
	 */
	public static String convertLongTo62(long number) {
        StringBuilder code = new StringBuilder();
        while (number > 0) {
            code.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((int) (number % 62)));
            number /= 62;
        }
        return code.reverse().toString();
    }
	
	/**
	 * Multiplies the running value by 62 and adds each digit's index, so "ba" gives 1*62+0 = 62.
	 */
	public static long convert62ToLong(String code) {
        long number = 0;
        int length = code.length();
        for (int i = 0; i < length; i++) {
            number *= 62;
            number += "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(code.charAt(i));
        }
        return number;
    }
	
	public static String convertIntegerTo62(int number) {
        StringBuilder code = new StringBuilder();
        while (number > 0) {
            code.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((int) (number % 62)));
            number /= 62;
        }
        return code.reverse().toString();
    }
	
	public static int convert62ToInteger(String code) {
        int number = 0;
        int length = code.length();
        for (int i = 0; i < length; i++) {
            number *= 62;
            number += "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(code.charAt(i));
        }
        return number;
    }
}
