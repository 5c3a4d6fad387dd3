/*
 * Gathers the intent extra keys, permission names, action name and request codes shared across the
 * app, along with static helpers that build and start intents. The class holds only constants and
 * cannot be instantiated. start launches a plain explicit intent from getStandAloneStartIntent.
 * startBrowser and dumpIntent do nothing for null input.
 */
package com.dralenia.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public final class Intents {

    private static final String LOG_TAG = Intents.class.getSimpleName();

    /**
     * Each EXTRA_ constant is the key under which a value is put into or read from an intent's
     * extras bundle.
     */
    public static final String EXTRA_MESSAGE_ID = 
        "message_id";
    
    public static final String 
	 EXTRA_MESSAGE = "message";
    
    public static final String 
     EXTRA_ACTION = "action";

    public static final String 
     EXTRA_ACTION_RESPONSE = "action_response";
    
    public static final String
     EXTRA_CLAZZ = "clazz";

    public static final String 
	 EXTRA_PACKAGE = "package";
    
    public static final String 
	 EXTRA_TIME_LOCK = "time_lock";

    public static final String 
	 EXTRA_DIALOG_TITLE = "dialog_title";
    
    public static final String 
	 EXTRA_DIALOG_MESSAGE = "dialog_message";
    
    public static final String 
	 EXTRA_DIALOG_ID = "dailog_id";
    
    public static final String 
	 EXTRA_DIALOG_DEFAULT_INPUT = "dialog_default";
   
    public static final String 
	 EXTRA_THROWABLE = "throwable";
    
    public static final String 
	 EXTRA_API_REQUEST = "api_request";
    
    public static final String 
	 EXTRA_PERMISSION_RESPONSE = "permission_response";

    public static final String 
	 EXTRA_API_RESPONSE = "api_response";
    
    public static final String 
	 EXTRA_MESSENGER = "messenger";
    
    public static final String 
	 EXTRA_URI = "uri";
    
    public static final String 
	 EXTRA_TIMESTAMP = "timestamp";

    /**
     * These strings name permissions and the package prefix. ACTION_PUSH is built from the prefix,
     * giving "com.dralenia.peig.action.push".
     */
    public static final String
	 PERMISSION_API = "com.dralenia.peig.api";
    
    public static final String
     PERMISSION_LIB = "com.dralenia.peig.lib.permission.SECURE";
    
    public static final String
     APP_PREFIX_PACKAGENAME = "com.dralenia.peig";
    
    public static final String 
	 ACTION_PUSH = APP_PREFIX_PACKAGENAME + ".action.push";
    
    /**
     * These int codes are declared here as fixed, distinct values.
     */
    public static final int 
	 REQUEST_CODE_VERIFY_DIALOG_MESSAGE = 1020;

    public static final int 
	 REQUEST_CODE_START_AUTH_FROM_QRCODE = 1021;

    public static final int 
	 REQUEST_CODE_FINISH = 1024;
    
    public static final int 
	 REQUEST_CODE_VIEW_LOG = 1015;

    public static final int 
	 RESPONSE_RECEIVE = 1099;

    private Intents() {
    }

    public static void start(Context context, Class clazz) {
	context.startActivity(getStandAloneStartIntent(context,clazz));
    }
    
    public static Intent getStandAloneStartIntent(Context context, Class clazz) {
	return new Intent(context,clazz);
    }
    
    public static Intent getClearTopActivity(Context context, Class clazz) {
	Intent intent = new Intent(context, clazz);
        // NEW_TASK together with CLEAR_TASK removes any activities already in the target task, so
        // the started activity becomes its only one. NO_ANIMATION suppresses the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	return intent;
    }
    
    /**
     * Opens the link in a browser, prefixing "http://" when no scheme is given.
     */
    public static void startBrowser(Context context, String uri) {
	if ( uri != null ) {
	    if ((!uri.startsWith("http://")) && (!uri.startsWith("https://")))
		uri = "http://" + uri;

	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

	    // NEW_TASK is set so the intent can be started from a non-activity context.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
		    | Intent.FLAG_ACTIVITY_NEW_TASK);

	    // lets the browser reuse the window opened for this application
	    intent.putExtra("com.android.browser.application_id", context.getPackageName());

	    context.startActivity(intent);
	}
    }
    
    public static void dumpIntent(Intent i) {
	if (i == null) {
	    return;
	}
	// An intent with no extras logs nothing, not even the start and end markers.
	Bundle bundle = i.getExtras();
	if (bundle != null) {
	    Set<String> keys = bundle.keySet();
	    Iterator<String> it = keys.iterator();
	    Log.e(LOG_TAG,"Dumping Intent start");
	    while (it.hasNext()) {
		String key = it.next();
		// bundle.get returns each value as an Object, which is logged through its string form at
		// error level.
		Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key)+"]");
	    }
	    Log.e(LOG_TAG,"Dumping Intent end");
	}
    }
    
}
