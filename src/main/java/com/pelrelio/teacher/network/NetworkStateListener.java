/*
 * Callbacks that NetworkStateMonitor sends to every registered listener on network events.
 */
package com.pelrelio.teacher.network;

import android.net.NetworkInfo;

public interface NetworkStateListener {

	 void onConnectionState(NetworkInfo.State state);
	 void onWifiApState();
	 void onWifiState(int state);
	 void onScanResults();

}
