/*
 * Maps callback status strings to enum constants whose value equals their own name. A null or
 * unmatched string maps to UNKNOWN.
 */
package com.dralenia.peig.api;

public enum ApiCallbackEnum {
	
	URI_IS_REGISTERED(
			"URI_IS_REGISTERED"),
	
	URI_NOT_REGISTERED(
			"URI_NOT_REGISTERED"),

	ACTION_IS_REGISTERED(
			"ACTION_IS_REGISTERED"),

	ACTION_NOT_REGISTERED(
			"ACTION_NOT_REGISTERED"),

	PEIG_IS_INSTALLED(
			"PEIG_IS_INSTALLED"),

	PEIG_NOT_INSTALLED(
			"PEIG_NOT_INSTALLED"),
	
	PEIG_SNAPSHOT_IS_INSTALLED(
			"PEIG_SNAPSHOT_IS_INSTALLED"),

	PEIG_SNAPSHOT_NOT_INSTALLED(
			"PEIG_SNAPSHOT_NOT_INSTALLED"),
	
	PEIG_IS_REINSTALLED(
			"PEIG_IS_REINSTALLED"),
	
	UNKNOWN(null);
	
	private String value;
	
	private ApiCallbackEnum(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	/**
	 * Linear search ignoring case: "peig_is_installed" returns PEIG_IS_INSTALLED. UNKNOWN's null
	 * value never matches, so it comes only from the fallback.
	 */
	public static ApiCallbackEnum create(String val) {
		if (val != null) {
			for (ApiCallbackEnum ace : values()) {
				if (val.equalsIgnoreCase(ace.getValue()))
					return ace;
			}
		}
		return ApiCallbackEnum.UNKNOWN;
	}

	@Override
	@Deprecated
	public String toString() {
		// For UNKNOWN this returns null.
		return getValue();
	}

}
