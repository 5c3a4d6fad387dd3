/*
 * Parses the query part of a URI-like string into a map from parameter name to URL-decoded value.
 */
package com.dralenia.common;

import com.dralenia.peig.lib.util.StringUtils;
import com.dralenia.peig.lib.util.URLDecoder;

import java.util.HashMap;

public class CoreUtils {

	public static HashMap<String,String> retrieveURLParams(String scheme) {
		HashMap<String,String> parameterMap = new HashMap<String, String>();
        try {
            // Only input with exactly two "?" pieces is parsed. "&" pieces without "=" are
            // skipped, a repeated name keeps its last value, and any exception stops parsing but
            // keeps the entries already collected.
            String[] apiReqArray = StringUtils.split(scheme, "?");
            if (apiReqArray.length == 2) {
                for(String paramValue : StringUtils.split(apiReqArray[1], "&")) {
                    if (!paramValue.contains("=")) continue;
                    String paramName = StringUtils.split(paramValue, "=")[0];
                    parameterMap.put(paramName, URLDecoder.decode(StringUtils.split(paramValue, "=")[1], "UTF-8"));
                }
            }
        } catch (Exception e) { }
        
        return parameterMap;
	}

}
