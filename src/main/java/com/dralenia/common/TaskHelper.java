/*
 * Keeps a list of AsyncTasks so cancel can stop all of them together. The list is created on the
 * first accepted addTask. cancel interrupts each task that is not already cancelled and then
 * empties the list.
 */
package com.dralenia.common;

import android.os.AsyncTask;

import java.util.ArrayList;

public class TaskHelper {

	private ArrayList<AsyncTask<?, ?, ?>> mTasks;

	public void cancel() {
		if (mTasks != null) {
			for (AsyncTask<?, ?, ?> task : mTasks) {
				if (!task.isCancelled()) {
					task.cancel(true);
				}
			}
			mTasks.clear();
		}
	}

	public boolean addTask(AsyncTask<?, ?, ?> task) {
		// Null or already-cancelled tasks are refused with false.
		if (task != null && !task.isCancelled()) {
			if (mTasks == null) 
				mTasks = new ArrayList<AsyncTask<?, ?, ?>>(4);
			return mTasks.add(task);
		}
		return false;
	}

	public boolean removeTask(AsyncTask<?, ?, ?> task) {
		return mTasks != null ? mTasks.remove(task) : false;
	}
}
