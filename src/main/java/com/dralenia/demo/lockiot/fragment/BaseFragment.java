/*
 * Gives fragments shared lifecycle plumbing. Background tasks registered here and a lazily created
 * Handler are cancelled and cleared when the view is destroyed. A volatile flag tracks whether the
 * view still exists, so callers and service starts can check it first. Both creation callbacks ask
 * subclasses for an action bar title and pass any non-null one to setActionBarTitle. Both of those
 * hooks do nothing here. There is also a check for an active network connection.
 */
package com.dralenia.demo.lockiot.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dralenia.common.TaskHelper;

public class BaseFragment extends Fragment {
    private Handler mHandler;
    private TaskHelper mTaskHelper;
    /**
     * Set true in onDestroyView and back to false in onViewCreated. Volatile, so a reader on
     * another thread sees the latest value.
     */
    private volatile boolean mViewDestoryed;

    private boolean taskAdd(AsyncTask<?, ?, ?> task) {
        if (mTaskHelper == null) {
            mTaskHelper = new TaskHelper();
        }
        return mTaskHelper.addTask(task);
    }

    /**
     * Only a task that the helper accepts is run. The helper is created on first use, and execute
     * is called with no arguments, hence the Void parameter types.
     */
    public final void taskAddAndExecute(AsyncTask<Void, Void, ?> task) {
        if (taskAdd(task)) {
            task.execute();
        }
    }

    public final void taskRemove(AsyncTask<?, ?, ?> task) {
        if (mTaskHelper != null) {
            mTaskHelper.removeTask(task);
        }
    }

    @Override
    public void onDestroyView() {
        // Set first, so any check of canAccessViews from here on reports the view as gone.
        // Dropping the Handler means a later getHandler builds a new one.
        mViewDestoryed = true;
        if (mTaskHelper != null) {
            mTaskHelper.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroyView();
    }

    public final boolean canAccessViews() {
        return !mViewDestoryed;
    }

    /**
     * Does nothing between onDestroyView and the next onViewCreated.
     */
    public void startService(Intent intent) {
        if (canAccessViews()) {
            getActivity().startService(intent);
        }
    }

    public void onTrimMemory(int level) {
    }

    public void onBroadcastReceived(Context context, Intent intent) {
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the first call must come
     * from a thread that has one, such as the main thread.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        return mHandler;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is applied here and again in onViewCreated. The base hooks return null and
        // false, so only a subclass overriding both sees any effect.
        String title = getActionBarTitle();
        if (title != null) {
            setActionBarTitle(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewDestoryed = false;
        String title = getActionBarTitle();
        if (title != null) {
            setActionBarTitle(title);
        }
    }

    public boolean setActionBarTitle(String title) {
        return false;
    }

    protected String getActionBarTitle() {
        return null;
    }

    public final void showActionBar(boolean show) {
    }

    /**
     * Needs the fragment attached, because getActivity supplies the system service. Returns true
     * only when an active network exists and reports itself connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
