/*
 * Login screen that waits for LocalService and then decides where the user goes. onResume hides
 * the form and calls checkServiceState, which shows a progress dialog and re-posts pollRunnable
 * every 100 ms until the service exists and reports ready. After that it opens MainActivity2,
 * replays the stored login reply, or reveals the form. The form's button runs showControl, whose
 * LoginTask fetches the login reply in the background. A successful reply goes to applyLoginData,
 * which stores the account, updates the discovery and socket ports, parses schedules and starts
 * the session. When MainActivity2 returns result 1, this activity finishes too.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.discovery.DiscoveryConfig;
import app.discovery.DiscoveryPacket;
import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.http.HttpResult;
import com.pelrelio.teacher.http.ScheduleParser;
import com.pelrelio.teacher.http.WebConnect;
import com.pelrelio.teacher.model.SocketServer;
import com.pelrelio.teacher.network.NetworkHelper;
import com.pelrelio.teacher.storage.GroupStore;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MainActivity extends Activity{
	private Handler handler = new Handler();
	private LoginTask loginTask = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Kept under "mf" across recreation; when true, onDestroy kills the whole process after the
	 * normal teardown.
	 */
	private boolean finishOnDestroy = false;
	
	/**
	 * Re-posted with a 100 ms delay while the service is missing or not ready; onStop removes any
	 * pending post, so polling stops while the activity is hidden.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			checkServiceState();
		}
	};
	
	/**
	 * Picks one of four outcomes: keep polling behind the dialog, open MainActivity2, replay the
	 * stored login lines, or show the login form. The view work for each outcome goes through
	 * runOnUiThread.
	 */
	private void checkServiceState(){
		if (LocalService.getInstance() == null) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog == null ) {
						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage(getLocalizedString("searchcap"));
						progressDialog.show();
					}
				}
			});
			// Poll again; the null check above keeps a single dialog across repeated polls.
			handler.postDelayed(pollRunnable, 100);
		} else {
			Runnable runnable;

			if(LocalService.getInstance().isReady())
			{
				// Dismissing can throw if the window is already gone, so errors are ignored;
				// clearing the field lets a later wait create a fresh dialog.
				try { if (progressDialog != null) progressDialog.dismiss(); } catch(Exception e) { }
				progressDialog = null;
				
				boolean hasSession = LocalService.getInstance().isLoggedIn();

				if (!hasSession) {
					SharedPreferences loginpref = getSharedPreferences("Login", 0);//Se cargan datos guardados
					String mail = loginpref.getString("mail",null);
					String pass = loginpref.getString("pass",null);
					String server = loginpref.getString("server", "https://console.example/service");

					// Saved credentials count as a session only if mail and password are both
					// non-empty and were saved for the server URL the service now uses. For
					// example, credentials saved for one server are ignored once the service
					// reports another.
					if ((server.equals(LocalService.getInstance().getServerUrl())) && (mail != null) && !mail.equals("") && (pass != null) && !pass.equals("")){
						hasSession = true;
					}
				}
				
				if (hasSession) {
					// With a group already selected, go straight to MainActivity2; request code
					// 1000 is the one onActivityResult checks.
					if(GroupStore.getSelectedGroup() != null) {
						runnable = new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(MainActivity.this, MainActivity2.class);
								startActivityForResult(intent, 1000);
							}
						};
					} else {
						runnable = new Runnable() {
							@Override
							public void run() {
								ArrayList<String> result = new ArrayList<String>();
								try{
									// With no selected group, replay the lines stored by the last
									// successful LoginTask; applyLoginData opens MainActivity2
									// only if their first line is 1. The list is cleared in
									// finally, even when parsing throws.
									if (GroupStore.loadTLines(result)) {
										applyLoginData(result);
									}
								} finally {
									result.clear();
								}
							}
						};
					}
				}
				else {
					runnable = new Runnable() {
						@Override
						public void run() {
							// No session: reveal the form fields that onResume hid, together with
							// the service's status text.
							findViewById(R.id.mail).setVisibility(View.VISIBLE);
							findViewById(R.id.pass).setVisibility(View.VISIBLE);
							findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
							findViewById(R.id.button1).setVisibility(View.VISIBLE);
							TextView tv = findViewById(R.id.textView1);
							tv.setText(LocalService.getInstance().getStatusText());
							tv.setVisibility(View.VISIBLE);
						}
					};
				}
			}
			else {
				runnable = new Runnable() {
					@Override
					public void run() {
						// The service exists but is not ready: keep or create the dialog and poll
						// again in 100 ms.
						if (progressDialog == null ){
							progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setCancelable(false);
							progressDialog.setMessage(getLocalizedString("searchcap"));
							progressDialog.show();
						}
						handler.postDelayed(pollRunnable,100);
					}
				};
			}
			
			runOnUiThread(runnable);
		}
	}

	/**
	 * Instance wrapper that applies the reply and opens MainActivity2 with request code 1000, but
	 * only on success.
	 */
	private void applyLoginData(ArrayList<String> results) {
		if (applyLoginData(this, results)) {
			Intent intent = new Intent(this, MainActivity2.class);
			startActivityForResult(intent, 1000);
		}
	}

	// Applies a login reply (code 1) and starts the session; LocalService's PIN login shares it
	public static boolean applyLoginData(Context context, ArrayList<String> results) {
		if(Integer.parseInt(results.get(0)) == 1) {
			GroupStore.clearGroups();
			GroupStore.setUsername(results.get(1));
			GroupStore.setHostname(results.get(2));
			GroupStore.setPassword(results.get(3));
			GroupStore.saveGroups(results.get(4));

			// In the port list, field 0 is the discovery request port, 1 the listen port, 2 the
			// socket server port and 5 the multicast address; fields 3 and 4 are not read here.
			// Fewer than six fields throws ArrayIndexOutOfBoundsException.
			String[] ports = results.get(5).split(":");
			// Each discovery setting is compared before it is overwritten, so restart becomes true
			// if any one of the three differs; for example, a change to the listen port alone is
			// enough. DiscoveryPacket and DiscoveryConfig receive the same values.
			boolean restart = (DiscoveryPacket.requestPort != Integer.parseInt(ports[0]));
			DiscoveryConfig.requestPort = DiscoveryPacket.requestPort = Integer.parseInt(ports[0]);
			restart = restart || (DiscoveryPacket.listenPort != Integer.parseInt(ports[1]));
			DiscoveryConfig.listenPort = DiscoveryPacket.listenPort = Integer.parseInt(ports[1]);
			restart = restart || !DiscoveryPacket.multicastAddress.equals(ports[5]);
			DiscoveryConfig.multicastAddress = DiscoveryPacket.multicastAddress = ports[5];
			// Discovery is restarted only after a change, and only if the service instance exists.
			if (restart) {
				LocalService service = LocalService.getInstance();
				if (service != null) {
					service.stopDiscovery();
					service.startDiscovery();
				}
			}

			SocketServer.PORT = Integer.parseInt(ports[2]);

			try {
				ScheduleParser.parseAll(context, results, 6);
			} catch(Exception e) { Log.d("MainActivity", e.toString()); }

			LocalService.getInstance().startSession();
			return true;
		}
		return false;
	}

	private int getStringResourceId(String id){
		// get context of app
		Context con = getApplicationContext();
		android.content.res.Resources res = con.getResources();
		// return id (0 when none)
		return res.getIdentifier(id, "string", this.getPackageName());
	}
	
	/**
	 * True only with an active, connected network; without one, showControl skips the request and
	 * shows a toast.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = NetworkHelper.getConnectivityManager();
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Looks up a string resource by name and falls back to the name itself when no resource
	 * matches or the lookup throws; for example, a missing "searchcap" would display the literal
	 * "searchcap".
	 */
	public String getLocalizedString(String id) {
		try {
			int strid = getStringResourceId(id);
			if(strid != 0) {
				Context con = getApplicationContext();
				return con.getResources().getString(strid);
			} else {
				return id;
			}
		} catch (Exception e) {
			return id;
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both launches of MainActivity2 use request code 1000; a result code of 1 from it closes
		// this screen as well.
		if (requestCode == 1000 && resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore the kill-on-destroy flag written by onSaveInstanceState.
		if(savedInstanceState != null) {
			finishOnDestroy = savedInstanceState.getBoolean("mf");
		}

		setContentView(R.layout.activity_main);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		
		EditText txtMail = findViewById(R.id.mail);

		// Prefill the mail field with the stored username, which showControl saves on each login
		// attempt.
		if (!AppPrefs.getInstance(this).getUsername().isEmpty()) {
			txtMail.setText(AppPrefs.getInstance(this).getUsername());
		}
		txtMail.requestFocus();
		
		// Start LocalService through the application context if no instance exists yet;
		// checkServiceState then waits for it to appear.
		if(LocalService.getInstance() == null){
			Intent myIntent = new Intent(this.getApplicationContext(), LocalService.class);
			this.getApplicationContext().startService(myIntent);
  		}
	}

	@Override
	public void onDestroy() {
		try {
			LocalService service = LocalService.getInstance();
			if (service != null) {
				// A service with no logged-in session is shut down along with this screen, while a
				// logged-in one keeps running. Errors are only logged, so super.onDestroy still
				// runs.
				if (!service.isLoggedIn()) {
					LocalService.shutdown();
				}
			}
		} catch(Exception e) { Log.d("MainActivity", e.toString()); }
		super.onDestroy();
		if (finishOnDestroy) {
			Process.killProcess(Process.myPid());
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Keep the form hidden until checkServiceState decides whether it is needed; only the
		// no-session branch makes it visible again.
		findViewById(R.id.mail).setVisibility(View.INVISIBLE);
		findViewById(R.id.pass).setVisibility(View.INVISIBLE);
		findViewById(R.id.checkBox1).setVisibility(View.INVISIBLE);
		findViewById(R.id.button1).setVisibility(View.INVISIBLE);
		findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
		checkServiceState();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("mf", finishOnDestroy);
	}
	
	@Override
	public void onStop() {
		try {
			// Stop polling and cancel any login in flight; onResume starts polling again.
			handler.removeCallbacks(pollRunnable);
		} catch(Exception e) { }
		try {
			if (loginTask != null) {
				loginTask.cancel(true);
				loginTask = null;
			}
		} catch (Exception e) { }
		super.onStop();
	}
	
	/**
	 * Click handler for the login button. The button stays disabled while a request is pending and
	 * is enabled again when LoginTask finishes or when building the request throws.
	 */
	public void showControl(View view) {
		if (isNetworkAvailable()) {
			Button mb = findViewById(R.id.button1);
			mb.setEnabled(false);
			try {
				final EditText txtMail = findViewById(R.id.mail); //id= login
				final EditText txtPass = findViewById(R.id.pass); //id= pass
				String mail = txtMail.getText().toString();
				String pass = txtPass.getText().toString();
				if (LocalService.getInstance() != null) {
					AppPrefs.getInstance(this).setUsername(mail);
					String server = LocalService.getInstance().getServerUrl();
					// Mail and password are URL-encoded as UTF-8; the reply is handled in
					// LoginTask.onPostExecute.
					loginTask = (LoginTask)new LoginTask().execute(server + "/mcservice/mcteacherlogin.php?id=1&login=" + URLEncoder.encode(mail, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8") + "&version=" + GroupStore.getVersion());
				}
			} catch (Exception ee) {
				mb.setEnabled(true);
				loginTask = null;
			}
		} else {
			Toast.makeText(this, getLocalizedString("nointernetmsg"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fetches the login reply off the UI thread and stores its body, split into lines, in results;
	 * onPostExecute reads them on the UI thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {
		ArrayList<String> results = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				HttpResult hr = new HttpResult();
				// Any exception thrown while fetching or splitting makes the task return false.
				WebConnect.getSync(urls[0], 10, hr, UrlTimeUtils.noSlot);
				String[] lines = hr.body.split("\n");
				results.clear();
				for(int i=0;i < lines.length;i++) {
					results.add(lines[i]);
				}
				return true;
			} catch (Exception e) {
				Log.d("InputStream",e.getLocalizedMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean resultState) {
			try {
				if (resultState) {
					// Success needs both a completed request and a first line of 1; otherwise
					// resultState is forced to false and the invalid-access toast is shown.
					if(Integer.parseInt(results.get(0)) == 1) {
						//Se guarda el login e url de los parametros del usuario en shared preferences si el checkbox "Save" es true
						if(((CheckBox)findViewById(R.id.checkBox1)).isChecked()){
							// The server URL is saved with the credentials so that
							// checkServiceState can later match them against the service.
							Editor editor = getSharedPreferences("Login",0).edit();
							EditText txtMail = findViewById(R.id.mail);
							EditText txtPass = findViewById(R.id.pass);
							editor.putString("mail", txtMail.getText().toString());//clave, mail
							editor.putString("pass", txtPass.getText().toString());//clave, password
							editor.putString("server", LocalService.getInstance().getServerUrl());
							editor.commit();
						}

						// Stored so that checkServiceState can replay this reply through
						// GroupStore.loadTLines without a new request.
						GroupStore.saveTLines(results);

						applyLoginData(results);
					} else {
						resultState = false;
					}
				}
				if (!resultState) {
					Toast.makeText(MainActivity.this, getLocalizedString("invalidaccess"), Toast.LENGTH_SHORT).show();
				}
			} catch(Exception e) { Log.d("MainActivity", e.toString()); }
			try {
				// Always clear the task reference and re-enable the login button, even if handling
				// the reply failed.
				loginTask = null;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Button mb = findViewById(R.id.button1);
							mb.setEnabled(true);
						} catch(Exception e) { Log.d("MainActivity", e.toString()); }
					}
				});
			} catch(Exception e) { Log.d("MainActivity", e.toString()); }
		}
	}
}
