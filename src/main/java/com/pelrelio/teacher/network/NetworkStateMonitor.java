/*
 * Registers broadcast receivers for connectivity, Wi-Fi state, hotspot state and scan results, and
 * forwards each event to listeners held in a static Vector. init must run before addListener,
 * start or stop, because it stores the Context and creates the listener list. start can first try
 * to bring Wi-Fi up through NetworkHelper, and stop unregisters the receivers. The scanPending
 * flag makes only the first scan results after start, or after Wi-Fi becomes enabled, reach
 * listeners. Each notify method logs the first listener exception instead of throwing it, and that
 * exception also skips the listeners after it.
 */
package com.pelrelio.teacher.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelrelio.teacher.util.MessageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class NetworkStateMonitor {

	public static ArrayList<?> items = new ArrayList<Object>();

	private static BroadcastReceiver connectivityReceiver;
	private static BroadcastReceiver wifiStateReceiver;
	private static BroadcastReceiver wifiApStateReceiver;
	private static BroadcastReceiver scanResultsReceiver;
	private static Context context;
	private static Vector<NetworkStateListener> listeners;
	private static boolean registered;
	/**
	 * Set by start and by Wi-Fi becoming enabled; cleared by delivered scan results or by Wi-Fi
	 * becoming disabled.
	 */
	private static boolean scanPending;
	private static ArrayList<Integer> stateHistory = new ArrayList<Integer>();

	private static void notifyWifiApStateChanged() {
		try {
			Enumeration<NetworkStateListener> listenersEn = listeners.elements();
			while (listenersEn.hasMoreElements())
				listenersEn.nextElement().onWifiApState();
		} catch (Exception err) {
			Log.d("StateReceiver", err.toString());
		}
	}

	private static void notifyConnectionState(NetworkInfo.State state) {
		try {
			Enumeration<NetworkStateListener> listenersEn = listeners.elements();
			while (listenersEn.hasMoreElements())
				listenersEn.nextElement().onConnectionState(state);
		} catch (Exception err) {
			Log.d("StateReceiver", err.toString());
		}
	}

	/**
	 * Takes the class lock that addListener and removeListener also take, so registrations wait
	 * while scan listeners run; the other notify methods do not take it.
	 */
	private synchronized static void notifyScanResults() {
		try {
			Enumeration<NetworkStateListener> listenersEn = listeners.elements();
			while (listenersEn.hasMoreElements())
				listenersEn.nextElement().onScanResults();
		} catch (Exception err) {
			Log.d("StateReceiver", err.toString());
		}
	}

	private static void notifyWifiState(int state) {
		try {
			Enumeration<NetworkStateListener> listenersEn = listeners.elements();
			while (listenersEn.hasMoreElements())
				listenersEn.nextElement().onWifiState(state);
		} catch (Exception err) {
			Log.d("StateReceiver", err.toString());
		}
	}

	/**
	 * Creates a new listener list, which drops any listeners added before.
	 */
	public static void init(Context cont) {
		context = cont;
		listeners = new Vector<NetworkStateListener>();
	}

	public synchronized static void addListener(NetworkStateListener listener) {
		listeners.addElement(listener);
	}

	/**
	 * Unregisters in a fixed order; if one call throws, for example for a receiver that was never
	 * registered, the later ones are skipped and their fields keep the old receivers, while
	 * registered is still cleared.
	 */
	public static void stop() {
		try {
			context.getApplicationContext().unregisterReceiver(wifiStateReceiver);
			wifiStateReceiver = null;
			context.getApplicationContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
			context.getApplicationContext().unregisterReceiver(wifiApStateReceiver);
			wifiApStateReceiver = null;
			context.getApplicationContext().unregisterReceiver(scanResultsReceiver);
			scanResultsReceiver = null;
		} catch (Exception err) {
			Log.d("StateReceiver", err.toString());
		}
		registered = false;
	}

	public synchronized static void removeListener(NetworkStateListener listener) {
		listeners.removeElement(listener);
	}

	public static void start(boolean launch) {
		try {
			try {
				if (launch) {
					// With no connection it allows up to 5000 ms for Wi-Fi to get an address. On
					// success the count is dropped so a later releaseWifi leaves Wi-Fi on; on
					// failure enableWifiAndWait has already undone its own enable.
					if (NetworkHelper.isDisconnected()) {
						if (NetworkHelper.enableWifiAndWait(true, 5000))
							NetworkHelper.decrementWifiCount();
					}
				}
			} catch (Exception err) {
				Log.d("StateReceiver", err.toString());
			}
			wifiStateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// enter is paired with leave in the finally block, so leave runs on every exit
					// from this handler.
					MessageUtil.enter();
					try {
					Log.d("StateReceiver", "WifiStateChangedReceiver enter");
					try {
						int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
						// Only DISABLING, DISABLED and ENABLED are forwarded; other states, and a
						// missing extra read as UNKNOWN, are ignored.
						switch (wifiStateExtra) {
							case WifiManager.WIFI_STATE_DISABLING :
								NetworkStateMonitor.notifyWifiState(wifiStateExtra);
								break;
							case WifiManager.WIFI_STATE_DISABLED :
								scanPending = false;
								NetworkStateMonitor.notifyWifiState(wifiStateExtra);
								break;
							case WifiManager.WIFI_STATE_ENABLED :
								// Wi-Fi on again: the next scan results are awaited.
								scanPending = true;
								NetworkStateMonitor.notifyWifiState(wifiStateExtra);
								break;
						}
					} catch (Exception err) {
						Log.d("StateReceiver", err.toString());
					}
					Log.d("StateReceiver", "WifiStateChangedReceiver leave");
					} finally {
						MessageUtil.leave();
					}
				}
			};
			connectivityReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					MessageUtil.enter();
					try {
					Log.d("StateReceiver", "WifiReceiver enter");
					try {
						// Only Wi-Fi network events are forwarded; a missing extra makes info
						// null, and the resulting exception is caught and logged.
						NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						if (info.getType() == ConnectivityManager.TYPE_WIFI)
							NetworkStateMonitor.notifyConnectionState(info.getState());
					} catch (Exception err) {
						Log.d("StateReceiver", err.toString());
					}
					Log.d("StateReceiver", "WifiReceiver leave");
					} finally {
						MessageUtil.leave();
					}
				}
			};
			// Each of these two receivers is registered only if its system service exists.
			if (context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) != null)
				context.getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			if (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null)
				context.getApplicationContext().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

			wifiApStateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action))
								NetworkStateMonitor.notifyWifiApStateChanged();
					} catch (Exception err) {
						Log.d("StateReceiver", err.toString());
					}
				}
			};
			// The hotspot action is given as a literal string, and this receiver is registered
			// without a service check.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			context.getApplicationContext().registerReceiver(wifiApStateReceiver, filter);

			scanResultsReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					try {
						if (scanPending) {
							// The flag is cleared before listeners run, so later scan batches are
							// dropped until start runs again or Wi-Fi is enabled again.
							scanPending = false;
							NetworkStateMonitor.notifyScanResults();
						}
					} catch (Exception err) {
						Log.d("StateReceiver", err.toString());
					}
				}
			};
			// The first scan results after start are awaited.
			scanPending = true;
			context.getApplicationContext().registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

			// Reached only if every registration succeeds; otherwise the exception is logged and
			// the flag keeps its previous value.
			registered = true;
		} catch (Exception err) {
			Log.v("StateReceiver", err.toString());
		}
	}

}
