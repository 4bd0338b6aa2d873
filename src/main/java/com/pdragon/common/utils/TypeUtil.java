/*
 * Parses an object's trimmed string form as an int or a long, so " 42 " gives 42. Any parse
 * failure gives the default; null becomes "null" and therefore also gives the default.
 */
package com.pdragon.common.utils;

public class TypeUtil {

	public static int ObjectToInt(Object obj) {
		return ObjectToIntDef(obj, 0);
	}

	public static int ObjectToIntDef(Object obj, int defValue) {
		try {
			return Integer.parseInt(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long ObjectToLongDef(Object obj, long defValue) {
		try {
			return Long.parseLong(String.valueOf(obj).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
