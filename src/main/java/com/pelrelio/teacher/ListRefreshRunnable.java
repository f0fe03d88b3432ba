/*
 * Runs on the UI thread: saves the list's scroll state into the activity, then redraws the list
 * through its adapter.
 */
package com.pelrelio.teacher;

class ListRefreshRunnable implements Runnable {
	final ListRefreshThread thread;
	ListRefreshRunnable(ListRefreshThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		thread.activity.listState = thread.listView.onSaveInstanceState();
		thread.activity.listAdapter.notifyDataSetChanged();
	}
}
