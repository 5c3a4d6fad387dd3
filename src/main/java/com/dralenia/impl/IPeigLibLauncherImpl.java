/*
 * Concrete IPeigLibLauncher that passes the application and API callback straight to its
 * superclass constructor.
 */
package com.dralenia.impl;

import android.app.Application;

import com.dralenia.peig.api.ApiCallbackInterface;
import com.dralenia.peig.api.IPeigLibLauncher;

public class IPeigLibLauncherImpl extends IPeigLibLauncher {

	public IPeigLibLauncherImpl(Application app, ApiCallbackInterface apiCallback) {
		super(app, apiCallback);
	}

}
