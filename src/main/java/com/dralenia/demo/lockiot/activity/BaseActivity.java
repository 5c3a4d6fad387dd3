package com.dralenia.demo.lockiot.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.dralenia.demo.lockiot.DemoApplication;
import com.dralenia.demo.lockiot.R;
import com.dralenia.peig.lib.util.Preferences;
import com.dralenia.peig.lib2.Result;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * Base for activities that talk to the backend through the PEIG API. It reads the backend address
 * and registers the network receiver.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Static, so it is shared by all subclasses; runnables posted to it outlive the activity that
     * posted them.
     */
    protected static final Handler mHandler = new Handler();

    private TextView actionBarTitle;

    private BroadcastReceiverHandler mBroadcastReceiverHandler;

    protected DemoApplication app;

    // Control ProgressDialog
    protected boolean showLoadingDialog = true;
    protected ProgressDialog progressDialog;

    protected String backendServer = null;

    /**
     * Set in onDestroy; replies that arrive later no longer reach the activity.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        app = (DemoApplication) getApplication();

        mBroadcastReceiverHandler = BroadcastReceiverHandler.getInstance(getApplicationContext());
        mBroadcastReceiverHandler.onActivityCreated(this, savedState);

        // A saved "server" preference overrides R.string.endpoint; if the preference is missing,
        // the default stays.
        String readedBackendServer = Preferences.readStringFromSettings(this, "server");
        if (readedBackendServer != null) {
            setBackendServer(readedBackendServer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBroadcastReceiverHandler.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBroadcastReceiverHandler.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with the activity.
        dismissLoadingDialog();
        destroyed = true;
        super.onDestroy();
    }

    protected DemoApplication getApp() {
        return app;
    }

    protected String getBackendServer() {
        return backendServer != null ? backendServer : getString(R.string.endpoint);
    }

    protected void setBackendServer(String server) {
        backendServer = server;
    }

    protected void showLoadingDialog() {
        if (showLoadingDialog) {
            // Each call creates a new dialog, and only the most recent one is kept for dismissal,
            // so the one before it is dismissed first.
            dismissLoadingDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        if (showLoadingDialog && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Loads content from the backend server and passes it to {@link #onFinishRemoteContent}.
     *
     * @param urlPath    path on the backend server
     * @param actionCode code handed back with the result
     */
    protected void loadRemoteContent(String urlPath, final int actionCode) {
        showLoadingDialog();
        // The callback handler belongs to the calling thread's looper. It hides the progress
        // dialog before passing on the "result" parcelable.
        app.getPeigAPI().draleniaContent(getBackendServer(), urlPath, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dismissLoadingDialog();
                // Without data, or once the activity is destroyed, the callback is skipped. The
                // parcelable may still be null, so subclasses check it.
                if (msg.getData() != null && !destroyed) {
                    Result result = msg.getData().getParcelable("result");
                    onFinishRemoteContent(result, actionCode);
                }
            }
        });
    }

    protected void loadRemotePostContent(String urlPath, HashMap<String, String> params, final int actionCode) {
        showLoadingDialog();

        // Values go to RequestParams as given, so callers encode any that need it.
        RequestParams requestParams = new RequestParams(params);

        app.getPeigAPI().draleniaFullOperationPost(getBackendServer(), urlPath, requestParams, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dismissLoadingDialog();
                if (msg.getData() != null && !destroyed) {
                    Result result = msg.getData().getParcelable("result");
                    onFinishRemoteContent(result, actionCode);
                }
            }
        });
    }

    protected void startAuth(String urlPath) {
        showLoadingDialog();
        app.getPeigAPI().draleniaContent(getBackendServer(), urlPath, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dismissLoadingDialog();
                if (msg.getData() != null && !destroyed) {
                    Result result = msg.getData().getParcelable("result");
                    onFinishStartAuth(result);
                }
            }
        });
    }

    /**
     * Package-private no-op hooks; subclasses override the ones their requests use.
     */
    void onFinishRemoteContent(Result result, int actionCode) {

    }

    void onFinishStartAuth(Result result) {

    }

    /**
     * This handler receive broadcast and register some broadcast
     * in own scope.
     */
    public static class BroadcastReceiverHandler {
        private static final String TAG = "BaseActivity.BroadcastReceiverHandler";

        private static BroadcastReceiverHandler mBroadcastReceiverHandler;

        private Activity mActivity;
        private final Context mContext;

        /**
         * Delay before the receivers are unregistered after a pause
         */
        private static final int RUNNABLE_DELAY = 1000;

        // Network State Broadcast Receiver
        private BroadcastReceiver mNetworkStateBroadcastReceiver;

        private Handler mHandler;

        /**
         * True if the receivers have been registered, false otherwise
         */
        private boolean mReceiversRegistered;

        private final Runnable mActivityStateRunnable = new Runnable() {

            @Override
            public void run() {
                unRegisterReceivers(mContext);
                // Clearing the flag makes the next create or resume register again.
                mReceiversRegistered = false;
            }
        };

        /**
         * One instance per process. The first caller's context is kept for registering, so callers
         * pass the application context.
         */
        public static BroadcastReceiverHandler getInstance(Context context) {
            if (mBroadcastReceiverHandler == null) {
                mBroadcastReceiverHandler = new BroadcastReceiverHandler(context);
            }
            return mBroadcastReceiverHandler;
        }

        public BroadcastReceiverHandler(Context context) {
            this.mContext = context;
            this.mHandler = new Handler();
            this.mReceiversRegistered = false;
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            doRegisterReceiver(activity);
        }

        public void onActivityResumed(Activity activity) {
            doRegisterReceiver(activity);
        }

        /**
         * Unregistering is delayed by RUNNABLE_DELAY ms, so a switch to another activity that
         * resumes within that time keeps the receiver.
         */
        public void onActivityPaused(Activity activity) {
            mActivity = null;
            mHandler.removeCallbacks(mActivityStateRunnable);
            mHandler.postDelayed(mActivityStateRunnable, RUNNABLE_DELAY);
        }

        /**
         * Register receivers if required and set the last activity running
         *
         * @param activity   {@link Activity} object
         */
        private void doRegisterReceiver(Activity activity) {

            mActivity = activity;
            // Cancels a pending unregister before checking the flag, so the receiver is never
            // registered twice.
            mHandler.removeCallbacks(mActivityStateRunnable);
            if (mReceiversRegistered == false) {
                registerReceiver(mContext);
                mReceiversRegistered = true;
            }
        }

        /**
         * Called when an intent is received
         *
         * @param context
         * @param intent   information about the received intent
         */
        private final void onReceiveInt(Context context, Intent intent) {
        }

        /**
         * Register the network state receiver
         *
         * @param context
         */
        private void registerReceiver(Context context) {
            // A new receiver is built on each registration; the flag keeps only one registered at
            // a time.
            mNetworkStateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveInt(context, intent);
                }
            };
            context.registerReceiver(mNetworkStateBroadcastReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            Log.i(TAG, "register receivers");
        }

        /**
         * Unregister the network state receiver
         *
         * @param context
         */
        private void unRegisterReceivers(Context context) {
            doUnRegisterReceiver(mNetworkStateBroadcastReceiver);

            Log.i(TAG, "unregister receivers");
        }

        /**
         * Helper function to register broadcast receivers
         *
         * @param context
         * @param rec            the {@link BroadcastReceiver} object
         * @param intentString   string to filter receiving intents
         */
        private final void doRegisterReceiver(final Context context,
                                              final BroadcastReceiver rec, final String intentString) {
            final IntentFilter filter = new IntentFilter(intentString);
            filter.setPriority(3);
            context.registerReceiver(rec, filter);
        }

        /**
         * Helper function to unregister broadcast receivers
         *
         * @param rec   the {@link BroadcastReceiver} object
         */
        private final void doUnRegisterReceiver(final BroadcastReceiver rec) {
            // A null receiver is ignored. Unregister errors, such as a receiver that is not
            // registered, are logged instead of thrown.
            if (null != rec) {
                try {
                    mContext.unregisterReceiver(rec);
                } catch (Exception iex) {
                    Log.e(TAG, "Receiver unregistration", iex);
                }
            }
        }
    }
}
