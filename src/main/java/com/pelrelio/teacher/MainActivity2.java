/*
 * Hosts the post-login screens as fragments in one container and switches them with show, which
 * also stops the list refresh thread and drops the current adapter. A fragment lifecycle callback
 * binds each list once its view exists: the group list or the class menu, each with its own
 * refresh thread. At creation the activity shows a progress dialog and posts a
 * ServiceCheckRunnable. Login goes through LocalService, and registration goes through a worker
 * thread; both come back on the main thread. Picking a group fetches its members and opens the
 * students screen, onStudentsSelected starts the session and shows the menu, and back from the
 * menu ends the session.
 */
package com.pelrelio.teacher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.http.HttpResult;
import com.pelrelio.teacher.http.WebConnect;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.thread.WorkerThread;
import com.pelrelio.teacher.ui.LoginFragment;
import com.pelrelio.teacher.ui.MenuFragment;
import com.pelrelio.teacher.ui.RegisterFragment;
import com.pelrelio.teacher.ui.SelectGroupFragment;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The screen after login: checks the session, logs in with a PIN or registers, shows the groups,
 * fetches the picked group's members and then shows the class menu.
 */
public class MainActivity2 extends AppCompatActivity implements SelectGroupFragment.OnFragmentInteractionListener,
		MenuFragment.OnFragmentInteractionListener, GroupListener {
	/**
	 * Static so that LocalService.handleMessage can reach the adapter; onDestroy clears it only
	 * while it still points to this activity.
	 */
	private static MainActivity2 instance = null;
	Handler handler = new Handler();
	ServiceCheckRunnable serviceCheckRunnable;
	ProgressDialog dialog = null;
	Parcelable listState = null;
	/**
	 * Adapter of the list now on screen. show sets it to null until the next fragment binds, so
	 * redraw and LocalService skip it in between.
	 */
	ArrayAdapter<?> listAdapter = null;
	private ListRefreshThread refreshThread = null;
	private Fragment shown = null;

	public static MainActivity2 getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);
		instance = this;
		// Lists are bound when a fragment's view is created, so each group or menu fragment gets a
		// fresh adapter and refresh thread. The false flag leaves child fragments out.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				if (f instanceof SelectGroupFragment) {
					bindGroups((SelectGroupFragment) f);
				} else if (f instanceof MenuFragment) {
					bindMenu((MenuFragment) f);
				}
			}
		}, false);
		// Registered here and removed in onDestroy; group changes and removals only redraw the
		// current list.
		GroupSync.addListener(this, this);
		// This dialog cannot be cancelled and stays up until showGroups dismisses it.
		dialog = ProgressDialog.show(this, "", getString(R.string.searchcap), true, false);
		serviceCheckRunnable = new ServiceCheckRunnable(this);
		// The check is posted rather than run, so it starts after onCreate returns; onDestroy
		// removes it if it is still pending.
		handler.post(serviceCheckRunnable);
	}

	@Override
	protected void onDestroy() {
		GroupSync.removeListener(this);
		stopRefresh();
		handler.removeCallbacks(serviceCheckRunnable);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void show(Fragment fragment) {
		// The old refresh stops and the adapter is cleared before the replace, so nothing redraws
		// the old list. commitNow makes the replacement happen before show returns.
		stopRefresh();
		listAdapter = null;
		shown = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
	}

	private void stopRefresh() {
		if (refreshThread != null) {
			// Interrupting is the stop signal; the reference is dropped so that the next
			// startRefresh makes a new thread.
			refreshThread.interrupt();
			refreshThread = null;
		}
	}

	private void startRefresh(ListView listView) {
		// show stops any earlier thread before the new fragment binds and calls this.
		refreshThread = new ListRefreshThread(this, listView);
		refreshThread.start();
	}

	public void showLogin() {
		show(LoginFragment.newInstance());
	}

	public void showGroups() {
		if (dialog != null) {
			dialog.dismiss();
		}
		show(SelectGroupFragment.newInstance());
	}

	private void bindGroups(SelectGroupFragment fragment) {
		fragment.setTitle(getString(R.string.groups));
		// Kept in listAdapter so that redraw and LocalService can notify it.
		listAdapter = new GroupAdapter(this, new String[0]);
		fragment.setGroupAdapter((GroupAdapter) listAdapter);
		fragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ServerStatus group = GroupStore.getGroupAt(position);
				// Kind 0 maps to source 0, and every other kind maps to source 1; for example,
				// kind 2 gives 1.
				GroupStore.setGroupSource(group.kind == 0 ? 0 : 1);
				// This activity is passed so the fetch can report back; onGroupLoaded then opens
				// the students screen.
				GroupStore.selectGroupAndFetch(position, MainActivity2.this, LocalService.getInstance().getServerUrl());
			}
		});
		startRefresh(fragment.getListView());
	}

	private void bindMenu(MenuFragment fragment) {
		ServerStatus group = GroupStore.getSelectedGroup();
		fragment.setTitle(group == null ? "" : group.title);
		final ArrayList<SiteEntry> entries = new ArrayList<SiteEntry>();
		entries.add(new SiteEntry(getString(R.string.students), "", R.drawable.user_ready, 1, 0));
		entries.add(new SiteEntry(getString(R.string.battery), "", R.drawable.battery_small, 2, 1));
		entries.add(new SiteEntry(getString(R.string.status), "", R.drawable.presence_online, 3, 2));
		entries.add(new SiteEntry(getString(R.string.navigations), "", R.drawable.supervision_lastnavsreg, 0, 3));
		listAdapter = new MenuItemAdapter(this, entries);
		fragment.getListView().setAdapter(listAdapter);
		fragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// state is the students screen's mode; navigations have none
				int mode = entries.get(position).getState();
				if (mode == 0) {
					startActivity(new Intent(MainActivity2.this, NavigationsActivity.class));
				} else {
					// The click passes the row's state as the flag; flag 0 is opened only by
					// onGroupLoaded, for picking the group's students.
					startActivity(new Intent(MainActivity2.this, StudentsActivity.class).putExtra("flag", mode));
				}
			}
		});
		startRefresh(fragment.getListView());
	}

	// The group's members are here (an empty name: the fetch failed and said so)
	public void onGroupLoaded(String name) {
		// An empty name means the fetch failed and already said so, so nothing opens.
		if (!name.equals("")) {
			startActivity(new Intent(this, StudentsActivity.class).putExtra("flag", 0));
		}
	}

	// Done on the students of a picked group: the class session starts
	public void onStudentsSelected() {
		// The session starts before the menu replaces the groups, so the menu binds with the
		// socket server and discovery already running.
		LocalService.getInstance().startSession();
		show(MenuFragment.newInstance());
	}

	@Override
	public void onBackPressed() {
		// Back from the class menu ends the session and returns to the groups. From any other
		// screen, back sets result 1 and closes the activity.
		if (shown instanceof MenuFragment) {
			LocalService.getInstance().stopSession();
			showGroups();
		} else {
			setResult(1);
			finish();
		}
	}

	@Override
	public void onGroupChanged(String name) {
		redraw();
	}

	@Override
	public void onGroupRemoved(String name) {
		redraw();
	}

	private void redraw() {
		// runOnUiThread runs at once on the main thread and posts otherwise, so group callbacks
		// may arrive on any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// listAdapter is read when the Runnable runs, so after a fragment switch it
				// notifies the new adapter or nothing.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	// The login fragment's button
	public void login(View view) {
		// The button lives on the login fragment, so shown is that fragment when this runs.
		LoginFragment fragment = (LoginFragment) shown;
		// Result codes from the service go to a callback built on the startup check runnable.
		LocalService.getInstance().login(fragment.getTeacherLogin(), fragment.getPin(), this, new ServiceResponseCallback(serviceCheckRunnable));
	}

	// The login fragment's register button
	public void showRegister(View view) {
		show(RegisterFragment.newInstance());
	}

	public void showTerms(boolean ask) {
		showText(R.string.terms, ask, true);
	}

	public void showPrivacy(boolean ask) {
		showText(R.string.privacy, ask, false);
	}

	// Shows the terms or the privacy text; with ask, its answer is the acceptance
	private void showText(int text, boolean ask, final boolean terms) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text);
		if (ask) {
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// With ask set, each answer goes to the shown RegisterFragment: the positive
					// button accepts and the negative button declines.
					RegisterFragment fragment = (RegisterFragment) shown;
					if (terms) {
						fragment.setTermsAccepted(which == DialogInterface.BUTTON_POSITIVE);
					} else {
						fragment.setPrivacyAccepted(which == DialogInterface.BUTTON_POSITIVE);
					}
				}
			};
			builder.setPositiveButton(R.string.accept, answer).setNegativeButton(R.string.decline, answer);
		}
		builder.show();
	}

	// The register fragment's start button: the console sends a PIN to the e-mail
	public void register(View view) {
		// The e-mail is also the login saved when the console accepts it.
		final String email = ((RegisterFragment) shown).getEmail();
		final String url;
		try {
			url = LocalService.getInstance().getServerUrl() + "/mcservice/mcteacherregister.php?login="
					+ URLEncoder.encode(email, "UTF-8") + "&version=" + GroupStore.getVersion();
		} catch (Exception e) {
			// If the URL cannot be built, nothing is sent and no message shows.
			return;
		}
		new WorkerThread(new Runnable() {
			@Override
			public void run() {
				final HttpResult result = new HttpResult();
				WebConnect.getSync(url, 10, result, UrlTimeUtils.noSlot);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A first line of "1" means the PIN was sent. Otherwise a negative status
						// code, meaning no reply, shows the no-internet popup, and any other reply
						// shows invalid mail.
						boolean sent = result.body.split("\n")[0].trim().equals("1");
						Intent intent = new Intent(MainActivity2.this, PopupMsg.class);
						intent.putExtra("msg", sent ? PopupMsg.MSG_TYPE_RESTOREPIN
								: result.statusCode < 0 ? PopupMsg.MSG_TYPE_NOINTERNET : PopupMsg.MSG_TYPE_INVALIDMAIL);
						startActivity(intent);
						if (sent) {
							// The e-mail becomes the saved login before the login fragment is
							// shown again.
							AppPrefs.getInstance(MainActivity2.this).setUsername(email);
							showLogin();
						}
					}
				});
			}
		}, url).start();
	}
}
