/*
 * True for an optional minus sign followed by one or more digits; null or empty gives false.
 */
package com.ai.bss.infrastructure.util;

public class CommonUtils {

	public static boolean isInteger(String str) {
		return str != null && str.matches("-?\\d+");
	}
}
