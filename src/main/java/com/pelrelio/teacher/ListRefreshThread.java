/*
 * Background loop that posts a ListRefreshRunnable to the UI thread every 5 seconds until
 * interrupted; an interrupt during the sleep ends the loop quietly.
 */
package com.pelrelio.teacher;

import android.widget.ListView;

class ListRefreshThread extends Thread {
	final ListView listView;
	final MainActivity2 activity;
	
	ListRefreshThread(MainActivity2 activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}
	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Thread.sleep(5000);
				activity.runOnUiThread(new ListRefreshRunnable(this));
			}
		} catch(InterruptedException e) { }
	}
}
