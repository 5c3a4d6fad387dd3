package com.dralenia.peig.lib.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dralenia.peig.api.IPeigLibLauncher;

/**
 * Opens a PEIG URI through its scheme. The URI names the URL to check afterwards in its
 * EXTRA_CHECKED_URI query parameter.
 */
public final class InvokeIntentsUtils {

	private static final String LOG_TAG = "InvokeIntentsUtils";

	private InvokeIntentsUtils() {
	}

	public static String invokeViaUriScheme(IPeigLibLauncher launcher, String uri) {
		return invokeViaUriScheme(launcher, uri, null);
	}

	/**
	 * Returns the URL to check, or null when the URI names none or no app takes it. A target
	 * package restricts the URI to that app.
	 */
	public static String invokeViaUriScheme(IPeigLibLauncher launcher, String uri, String targetPackage) {
		Uri parsed = Uri.parse(uri);
		String checkUrl = parsed.getQueryParameter(Intents.EXTRA_CHECKED_URI);
		if (checkUrl == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (targetPackage != null) {
			intent.setPackage(targetPackage);
		}
		try {
			launcher.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No app opens " + uri);
			return null;
		}
		return checkUrl;
	}

}
