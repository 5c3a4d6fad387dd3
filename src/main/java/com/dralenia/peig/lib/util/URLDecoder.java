/*
 * Delegates to java.net.URLDecoder with the encoding the caller names.
 */
package com.dralenia.peig.lib.util;

import java.io.UnsupportedEncodingException;

public final class URLDecoder {

	private URLDecoder() {
	}

	public static String decode(String s, String enc) throws UnsupportedEncodingException {
		return java.net.URLDecoder.decode(s, enc);
	}

}
