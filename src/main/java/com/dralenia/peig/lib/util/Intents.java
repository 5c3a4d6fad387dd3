/*
 * Holds the package names, permission names, intent actions, extra keys and request and response
 * codes used for intents, plus a debugging helper that logs every extra of an intent.
 */
package com.dralenia.peig.lib.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public final class Intents {

	private static final String LOG_TAG = "Intents";

	public static final String PEIG_PACKAGE_NAME = "com.dralenia.peig";
	public static final String PEIG_SNAPSHOT_PACKAGE_NAME = "com.dralenia.peig.snapshot";
	
	/**
	 * Both callback-side constants, PERMISSION_CALLBACK, ACTION_INVOKE_CALLBACK and
	 * ACTION_RESTART, use this package as their prefix, while PERMISSION_API and ACTION_INVOKE use
	 * PEIG_PACKAGE_NAME.
	 */
	public static final String SELF_PACKAGE_NAME = "com.dralenia.peig.lib";
	
	public static final String PERMISSION_API = "com.dralenia.peig.permission.SECURE";
	public static final String PERMISSION_CALLBACK = "com.dralenia.peig.lib.permission.SECURE";

	public static final String ACTION_INVOKE = "com.dralenia.peig.intent.action.INVOKE";
	
	public static final String ACTION_INVOKE_CALLBACK = "com.dralenia.peig.lib.intent.action.INVOKE";
	public static final String ACTION_RESTART = "com.dralenia.peig.lib.intent.action.RESTART";

	/**
	 * Keys for values stored in intent extras; dumpIntent prints these keys together with their
	 * values.
	 */
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_ACTION_RESPONSE = "action_response";
	public static final String EXTRA_API_REQUEST = "api_request";
	public static final String EXTRA_API_RESPONSE = "api_response";
	public static final String EXTRA_CHECKED_URI = "checked_uri";
	public static final String EXTRA_MESSAGE_ID = "message_id";
	public static final String EXTRA_MESSENGER = "messenger";
	public static final String EXTRA_PACKAGE = "package";
	public static final String EXTRA_PERMISSION_CALLBACK = "permission_response";
	public static final String EXTRA_TIMESTAMP = "timestamp";
	
	/**
	 * Each request and response code here is a different number.
	 */
	public static final int REQUEST_CODE_CHECK_URI = 1010;
	
	public static final int REQUEST_CODE_START_URI = 1011;

	public static final int REQUEST_CODE_MARKET = 1000;

	public static final int RESPONSE_RECEIVE = 1099;

	/**
	 * Dump all the extras of the given {@code intent}
	 * @param intent the intent to dump, may be null
	 */
	public static void dumpIntent(Intent intent) {
		// A null intent, or an intent without extras, logs nothing, not even the start and end
		// markers.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				Iterator<String> it = keys.iterator();
				Log.e(LOG_TAG, "Dumping Intent start");
				while (it.hasNext()) {
					String key = it.next();
					// Each pair is logged at error level using the value's string form, so a null
					// value prints as "null".
					Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key) + "]");
				}
				Log.e(LOG_TAG, "Dumping Intent end");
			}
		}
	}

}
