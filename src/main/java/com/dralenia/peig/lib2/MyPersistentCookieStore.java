package com.dralenia.peig.lib2;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/**
 * The cookie store of PeigAPI's client: loopj's PersistentCookieStore, kept in shared preferences.
 */
public class MyPersistentCookieStore extends PersistentCookieStore {

	public MyPersistentCookieStore(Context context) {
		super(context);
	}

}
