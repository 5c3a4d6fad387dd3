/*
 * Gives list fragments the same lifecycle plumbing as the plain base fragment. Tasks registered
 * through a lazily made helper and a lazily made Handler are cancelled and cleared in
 * onDestroyView. A volatile flag records whether the view still exists. Both creation callbacks
 * offer an optional action bar title to an overridable setter, which does nothing here. A network
 * check is also provided.
 */
package com.dralenia.demo.lockiot.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.dralenia.common.TaskHelper;

public class BaseListFragment extends ListFragment {
    private Handler mHandler;
    private TaskHelper mTaskHelper;
    /**
     * True from onDestroyView until the next onViewCreated. Volatile, so a value written on the
     * main thread is seen by readers on other threads.
     */
    private volatile boolean mViewDestoryed;

    private boolean taskAdd(AsyncTask<?, ?, ?> task) {
        if (mTaskHelper == null) {
            mTaskHelper = new TaskHelper();
        }
        return mTaskHelper.addTask(task);
    }

    /**
     * Runs the task with no arguments only if the helper accepts it. The helper is created on the
     * first add.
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
        // Marked destroyed before anything is cancelled, so canAccessViews already fails while
        // cleanup runs. Clearing mHandler makes the next getHandler create a fresh one.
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
     * Skipped while the view is destroyed, so no service is started from a fragment without a
     * view.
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
     * The no-argument Handler binds to the calling thread's Looper, so the first call needs a
     * thread with a Looper.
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

        // Applied both here and in onViewCreated. The defaults return null and false, so nothing
        // happens unless a subclass overrides the hooks.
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
     * Requires an attached activity for the system service. A missing active network gives false,
     * and so does one that is not connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
