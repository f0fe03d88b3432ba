/*
 * Runs as the app's Android service and holds the teacher's class session. onCreate sets up the
 * group store, the network monitor, the discovery manager and the students' socket server, then
 * publishes the service through a static instance that shutdown clears. Login goes to the console
 * over HTTP on a worker thread, and its reply is handled back on the main looper; startSession
 * then starts the socket server and discovery and hands the group names to GroupSync. Presence and
 * block requests go to the console through a Volley queue made on first use. While logged in,
 * network callbacks restart discovery, and messages from sendMessage reach handleMessage on the UI
 * thread.
 */
package com.pelrelio.teacher;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.discovery.DiscoveryListener;
import app.discovery.DiscoveryManager;
import app.net.RequestQueues;
import com.pelrelio.teacher.http.HttpResult;
import com.pelrelio.teacher.http.WebConnect;
import com.pelrelio.teacher.model.GroupMember;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.model.SocketServer;
import com.pelrelio.teacher.network.NetworkHelper;
import com.pelrelio.teacher.network.NetworkStateListener;
import com.pelrelio.teacher.network.NetworkStateMonitor;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.thread.WorkerThread;
import com.pelrelio.teacher.util.MessageUtil;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's service: holds the teacher's session, the students' socket server, discovery and the
 * console requests. getInstance() is null until Android creates it and after shutdown().
 */
public class LocalService extends Service implements DiscoveryListener, NetworkStateListener, Handler.Callback {
	/**
	 * Set in onCreate and cleared by shutdown; the static shutdown acts on whatever this holds, so
	 * a second call finds null and does nothing.
	 */
	private static LocalService instance = null;
	/**
	 * Becomes true only once onCreate has built every helper; getInstance can already return the
	 * service before that.
	 */
	private boolean ready = false;
	/**
	 * Set by startSession and cleared by shutdown; it gates the discovery restarts in the network
	 * callbacks and the no-request shortcut in login.
	 */
	private boolean loggedIn = false;
	/**
	 * Bound to the main looper with this service as its callback, so Runnables posted from worker
	 * threads and messages from sendMessage both run on the UI thread.
	 */
	private Handler handler;
	private DiscoveryManager discoveryManager;
	private SocketServer socketServer;
	/**
	 * Made by the first post call, not in onCreate, and reused after that.
	 */
	private RequestQueue requestQueue = null;

	/**
	 * A group as GroupStore.syncGroups takes it; holder, lastSeen and ids are its lock.
	 */
	public static class GroupInfo {
		public int kind;
		public String name;
		public String title;
		public String holder = "";
		public long lastSeen = 0;
		public ArrayList<String> ids = new ArrayList<String>();

		public GroupInfo(int kind, String name, String title) {
			this.kind = kind;
			this.name = name;
			this.title = title;
		}
	}

	public static LocalService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper(), this);
		GroupStore.init(this);
		NetworkHelper.init(this);
		NetworkStateMonitor.init(this);
		NetworkStateMonitor.addListener(this);
		// The listener is added before the monitor starts, so the first state callbacks already
		// reach this service.
		NetworkStateMonitor.start(false);
		discoveryManager = new DiscoveryManager(this);
		discoveryManager.addListener(this);
		// The server is named with the hostname preference, or the device model when none is
		// saved.
		socketServer = new SocketServer(this, getHostname());
		ready = true;
	}

	@Override
	public void onDestroy() {
		// Only the published instance shuts down; a service that shutdown already cleared just
		// ends here.
		if (instance == this) {
			shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new WeakBinder<LocalService>(this);
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public String getServerUrl() {
		// Script paths such as "/mcservice/..." are appended straight to this value; the tests
		// point it at their local console.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("server_text", "https://console.example/service");
	}

	private String getHostname() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hostname_text", Build.MODEL);
	}

	public String getStatusText() {
		// The key goes through getString(String) below, so a missing resource shows the key
		// itself.
		return getString(NetworkHelper.isDisconnected() ? "nointernetmsg" : "statusready");
	}

	// A string resource by name, or the name itself when there is none
	public String getString(String name) {
		// getIdentifier returns 0 when no string has this name, and then the name is returned
		// instead of an exception being thrown.
		int id = getResources().getIdentifier(name, "string", getPackageName());
		return id != 0 ? getResources().getString(id) : name;
	}

	public SocketServer getSocketServer() {
		return socketServer;
	}

	// The teacher is logged in: students may connect, discovery runs and group locks are followed
	public void startSession() {
		loggedIn = true;
		// This guard keeps a repeated session start from starting the server a second time.
		if (!socketServer.isRunning()) {
			socketServer.startServer();
		}
		startDiscovery();
		// Every stored group's name goes to GroupSync with this device's hostname, so the locks of
		// all listed groups are followed.
		ArrayList<String> names = new ArrayList<String>();
		for (GroupInfo group : GroupStore.getGroupItems()) {
			names.add(group.name);
		}
		GroupSync.syncGroups(this, getHostname(), names);
		// A class session is announced only when a group is already selected; with none, discovery
		// runs without one.
		ServerStatus selected = GroupStore.getSelectedGroup();
		if (selected != null) {
			discoveryManager.startSession(selected.name, AppPrefs.getInstance(this).getUsername());
		}
	}

	// Leaves the selected group: discovery announces the end of its class session
	public void stopSession() {
		// loggedIn and the socket server stay as they are; the selection is cleared with index -1
		// and no name.
		discoveryManager.requestStop();
		GroupStore.selectGroup(-1, null);
	}

	public void startDiscovery() {
		discoveryManager.setRunning(true);
	}

	public void stopDiscovery() {
		discoveryManager.setRunning(false);
	}

	public static void shutdown() {
		// The field is read once and cleared first, so getInstance returns null during teardown.
		// When stopSelf leads to onDestroy, instance no longer equals this and shutdown does not
		// run twice.
		LocalService service = instance;
		if (service != null) {
			instance = null;
			service.loggedIn = false;
			service.stopDiscovery();
			if (service.socketServer.isRunning()) {
				service.socketServer.stopServer(false);
			}
			NetworkStateMonitor.stop();
			// An empty name list is the counterpart of the full list that startSession passes.
			GroupSync.syncGroups(service, service.getHostname(), new ArrayList<String>());
			service.stopSelf();
		}
	}

	/**
	 * Logs in with a teacher login and PIN; both empty mean the saved ones. The reply's first line
	 * is the code handed to the listener (-10 without a reply); on 1 the reply is applied as
	 * MainActivity applies it and the activity shows the groups.
	 */
	public void login(String login, String pin, final MainActivity2 activity, final OnIndexSelectedListener listener) {
		// Empty login and PIN mean reuse. A service that is already logged in shows the groups
		// again and reports 1 without a request. Otherwise the saved pair is used, and if either
		// part is empty the listener gets 4 and nothing is sent.
		if (login.equals("") && pin.equals("")) {
			if (loggedIn) {
				activity.showGroups();
				listener.onIndexSelected(1);
				return;
			}
			login = AppPrefs.getInstance(this).getUsername();
			pin = AppPrefs.getInstance(this).getPincode();
			if (login.equals("") || pin.equals("")) {
				listener.onIndexSelected(4);
				return;
			}
		}
		// Final copies for the inner classes; these are the values saved when the reply is 1.
		final String user = login;
		final String code = pin;
		final String url;
		try {
			// Both values are URL-encoded as UTF-8. If building the URL throws, the listener gets
			// -10 and no request is made.
			url = getServerUrl() + "/mcservice/mcteacherlogin.php?id=1&login=" + URLEncoder.encode(user, "UTF-8")
					+ "&pass=" + URLEncoder.encode(code, "UTF-8") + "&version=" + GroupStore.getVersion();
		} catch (Exception e) {
			listener.onIndexSelected(-10);
			return;
		}
		new WorkerThread(new Runnable() {
			@Override
			public void run() {
				HttpResult result = new HttpResult();
				// The blocking request runs on the worker thread, so the network wait never holds
				// the main thread.
				WebConnect.getSync(url, 10, result, UrlTimeUtils.noSlot);
				final ArrayList<String> lines = new ArrayList<String>(Arrays.asList(result.body.split("\n")));
				// The reply is handled on the main looper because it writes preferences and the
				// group store and switches the activity's fragment.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A first line that is not a number, such as an empty body, keeps -10. For
						// example, "1\n..." gives 1, and "x" gives -10.
						int reply = -10;
						try {
							reply = Integer.parseInt(lines.get(0).trim());
						} catch (NumberFormatException e) {
							Log.d("LocalService", e.toString());
						}
						// Only code 1 saves the credentials and the reply. Every other code, for
						// example 4 or -10, only reaches the listener, which is called last in
						// every case.
						if (reply == 1) {
							AppPrefs.getInstance(LocalService.this).setUsername(user);
							AppPrefs.getInstance(LocalService.this).setPincode(code);
							// GroupStore keeps the raw reply lines, and applyLoginData applies
							// them before showGroups puts the list on screen.
							GroupStore.saveTLines(lines);
							MainActivity.applyLoginData(LocalService.this, lines);
							activity.showGroups();
						}
						// On 1 this runs after showGroups, so the listener sees the group list
						// already shown.
						listener.onIndexSelected(reply);
					}
				});
			}
		}, url).start();
	}

	// Tells the console which students of the selected group are present
	public void sendPresence() {
		ServerStatus group = GroupStore.getSelectedGroup();
		// Builds a comma-separated list of the selected members' client ids. For example, if a and
		// b are selected and c is not, this gives "a,b"; with none selected it gives "".
		String students = "";
		for (GroupMember member : group.entries) {
			if (member.selected) {
				students += (students.equals("") ? "" : ",") + member.clientId;
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("group", group.name);
		params.put("students", students);
		post("mcpresence.php", params);
	}

	// Asks the console to block a page: kind 0 its domain, 1 the whole website
	public void blockUrl(String url, int mode, int kind) {
		ServerStatus group = GroupStore.getSelectedGroup();
		HashMap<String, String> params = new HashMap<String, String>();
		// Without a selected group, the request still goes out with an empty group name.
		params.put("group", group == null ? "" : group.name);
		params.put("url", url);
		params.put("kind", Integer.toString(kind));
		post("mcblockurl.php", params);
	}

	private void post(final String script, HashMap<String, String> params) {
		// The queue is created on first use and shared by every later post.
		if (requestQueue == null) {
			requestQueue = RequestQueues.newRequestQueue(this);
		}
		// Replies are only logged. Any error, whatever its cause, shows the no-internet toast
		// through MessageUtil.
		requestQueue.add(new JsonObjectRequest(Request.Method.POST, getServerUrl() + "/mcservice/" + script, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d("LocalService", script + " " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MessageUtil.showMessage(getString("nointernetmsg"));
					}
				}));
	}

	public boolean updateGroup(String name, String holder, long lastSeen, ArrayList<String> ids) {
		return GroupStore.updateGroup(name, holder, lastSeen, ids);
	}

	// A lock node that is gone removes its group; a group nobody held had no node to remove
	public void removeGroup(String name) {
		ServerStatus group = GroupStore.findGroup(name);
		if (group == null || group.holder.equals("")) {
			return;
		}
		// The loop walks backwards so that a removal does not shift entries still to be checked;
		// every entry with this name goes, not only the first.
		ArrayList<GroupInfo> groups = GroupStore.getGroupItems();
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (groups.get(i).name.equals(name)) {
				groups.remove(i);
			}
		}
		// The pruned list goes back to GroupStore as the new group set.
		GroupStore.syncGroups(groups, false);
	}

	public void sendMessage(int what, Bundle data) {
		// The Message comes from the main-looper handler, so a caller on any thread reaches
		// handleMessage on the UI thread.
		Message message = handler.obtainMessage(what);
		message.setData(data);
		handler.sendMessage(message);
	}

	// 2: the students' connections changed, so the open list is drawn again
	@Override
	public boolean handleMessage(Message message) {
		MainActivity2 activity = MainActivity2.getInstance();
		// Other codes are consumed and dropped. The list is redrawn only while MainActivity2
		// exists and has a list bound; its adapter is null between fragments.
		if (message.what == 2 && activity != null && activity.listAdapter != null) {
			activity.listAdapter.notifyDataSetChanged();
		}
		return true;
	}

	// A student device reports a visited page: kept in the last navigations
	@Override
	public void onMessage(String hostName, String payload, boolean okCode, String shortId, String displayName, String extraData) {
		String domain = UrlTimeUtils.getHost(payload);
		if (domain == null) {
			domain = "";
		}
		String url = payload.substring(payload.indexOf(domain) + domain.length());
		AppPrefs prefs = AppPrefs.getInstance(this);
		ArrayList<NavEvent> navs = prefs.getLastNavs();
		// The event is appended with type 0 and the current UTC timestamp, and the whole list is
		// saved back.
		navs.add(new NavEvent(shortId, 0, domain, url, displayName, UrlTimeUtils.formatUtcTimestamp()));
		prefs.saveLastNavs(navs);
	}

	@Override
	public void onStopped() {
		Log.d("LocalService", "discovery stopped");
	}

	@Override
	public void onConnectionState(NetworkInfo.State state) {
		// Only a change to CONNECTED while logged in restarts discovery; other states leave it as
		// it is.
		if (loggedIn && state == NetworkInfo.State.CONNECTED) {
			discoveryManager.restart();
		}
	}

	@Override
	public void onWifiApState() {
		// Any hotspot change restarts discovery, but only while logged in.
		if (loggedIn) {
			discoveryManager.restart();
		}
	}

	@Override
	public void onWifiState(int state) {
		// Disabling Wi-Fi stops discovery even during a session. Nothing here starts it again; a
		// later CONNECTED state restarts it through onConnectionState.
		if (state == WifiManager.WIFI_STATE_DISABLED) {
			stopDiscovery();
		}
	}

	@Override
	public void onScanResults() {
		Log.d("LocalService", "scan results");
	}
}
