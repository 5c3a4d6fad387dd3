package com.dralenia.peig.api;

/**
 * Told by the launcher what became of a call, e.g. PEIG_NOT_INSTALLED when no PEIG app is there to
 * take the URI.
 */
public interface ApiCallbackInterface {

	void onActionFinished(ApiCallbackEnum action);

}
