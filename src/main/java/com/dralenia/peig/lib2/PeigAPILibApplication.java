/*
 * The PeigAPI is built in onCreate, so getPeigAPI gives null before that and the same instance
 * afterwards.
 */
package com.dralenia.peig.lib2;

import android.app.Application;

/**
 * Holds the application's one PeigAPI.
 */
public class PeigAPILibApplication extends Application {

	private PeigAPI peigAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		peigAPI = new PeigAPI(this);
	}

	public PeigAPI getPeigAPI() {
		return peigAPI;
	}

}
