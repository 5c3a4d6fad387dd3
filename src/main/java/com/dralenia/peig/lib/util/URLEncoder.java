/*
 * Form-encodes a string as UTF-8: a space becomes + and é becomes %C3%A9.
 */
package com.dralenia.peig.lib.util;

import java.io.UnsupportedEncodingException;

/**
 * java.net.URLEncoder with UTF-8.
 */
public final class URLEncoder {

	private URLEncoder() {
	}

	public static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
