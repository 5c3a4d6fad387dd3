package com.dralenia.peig.lib.util;

import java.util.regex.Pattern;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Splits at each occurrence of the separator, taken literally, keeping empty parts: "a=" and
	 * "=" give ["a", ""].
	 */
	public static String[] split(String str, String separator) {
		return str.split(Pattern.quote(separator), -1);
	}

}
