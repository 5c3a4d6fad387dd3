package com.dralenia.peig.lib.util;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Preferences {

	private Preferences() {
	}

	/**
	 * The string saved under key in the default shared preferences, or null.
	 */
	public static String readStringFromSettings(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

}
