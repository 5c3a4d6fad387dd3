package com.dralenia.peig.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dralenia.peig.lib.util.Intents;
import com.dralenia.peig.lib.util.PackageServiceUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Hands a URI to the PEIG app and waits for its answer. PEIG is started with ACTION_INVOKE and the
 * request; it answers with an ACTION_INVOKE_CALLBACK broadcast to this package that carries
 * EXTRA_API_RESPONSE and is guarded by PERMISSION_CALLBACK. An answer goes to the finish listener;
 * no answer within TIMEOUT goes to the timeout listener.
 */
public abstract class IPeigLibLauncher {

	private static final String LOG_TAG = IPeigLibLauncher.class.getSimpleName();

	/**
	 * How long startAuth waits for PEIG's answer, in milliseconds.
	 */
	public static final long TIMEOUT = 60000L;

	public interface OnFinishAuthenticationListener {
		void onFinishAuthenticate(String response);
	}

	public interface OnTimeoutAuthenticateListener {
		void onTimeout();
	}

	/**
	 * Held by subclasses while one PEIG invocation is under way.
	 */
	protected final ReentrantLock lock = new ReentrantLock();

	private final Application app;
	private final ApiCallbackInterface apiCallback;

	private OnFinishAuthenticationListener onFinishAuthenticationListener;
	private OnTimeoutAuthenticateListener onTimeoutAuthenticateListener;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean waiting;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			stopWaiting();
			if (onTimeoutAuthenticateListener != null) {
				onTimeoutAuthenticateListener.onTimeout();
			}
		}
	};

	private final BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra(Intents.EXTRA_API_RESPONSE);
			Log.d(LOG_TAG, "PEIG answered " + response);
			stopWaiting();
			if (onFinishAuthenticationListener != null) {
				onFinishAuthenticationListener.onFinishAuthenticate(response);
			}
		}
	};

	public IPeigLibLauncher(Application app, ApiCallbackInterface apiCallback) {
		this.app = app;
		this.apiCallback = apiCallback;
	}

	public Context getContext() {
		return app;
	}

	public void setOnFinishAuthenticationListener(OnFinishAuthenticationListener listener) {
		this.onFinishAuthenticationListener = listener;
	}

	public void setOnTimeoutAuthenticateListener(OnTimeoutAuthenticateListener listener) {
		this.onTimeoutAuthenticateListener = listener;
	}

	/**
	 * True when the release or the snapshot PEIG app is installed.
	 */
	public boolean checkPeigPackageName() {
		return PackageServiceUtils.findTargetPackage(app) != null;
	}

	/**
	 * Starts PEIG with the uri and waits for its answer. Without PEIG the callback is told
	 * PEIG_NOT_INSTALLED. The flag is passed as false by every caller and not read.
	 */
	public void startAuth(String uri, boolean flag) {
		String targetPackage = PackageServiceUtils.findTargetPackage(app);
		if (targetPackage == null) {
			if (apiCallback != null) {
				apiCallback.onActionFinished(ApiCallbackEnum.PEIG_NOT_INSTALLED);
			}
			return;
		}
		if (!waiting) {
			IntentFilter filter = new IntentFilter(Intents.ACTION_INVOKE_CALLBACK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				app.registerReceiver(callbackReceiver, filter, Intents.PERMISSION_CALLBACK, null, Context.RECEIVER_EXPORTED);
			} else {
				app.registerReceiver(callbackReceiver, filter, Intents.PERMISSION_CALLBACK, null);
			}
			waiting = true;
		}
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, TIMEOUT);

		Intent intent = new Intent(Intents.ACTION_INVOKE);
		intent.setPackage(targetPackage);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intents.EXTRA_API_REQUEST, uri);
		intent.putExtra(Intents.EXTRA_PACKAGE, app.getPackageName());
		app.startActivity(intent);
	}

	private void stopWaiting() {
		handler.removeCallbacks(timeoutRunnable);
		if (waiting) {
			app.unregisterReceiver(callbackReceiver);
			waiting = false;
		}
	}

}
