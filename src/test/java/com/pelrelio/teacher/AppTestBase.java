/*
 * Base for Robolectric tests that run the app against a local ConsoleServer loaded from
 * stubs/console.txt. Its URL goes into server_text before each test, so LocalService sends its
 * requests there. Helpers create the service, launch activities and track their controllers, and
 * run the main looper until a condition holds; stopAll tears down activities, the service, the
 * group store and the console in that order. openGroup chains these steps: log in, wait for the
 * groups, pick one and wait for the students screen.
 */
package com.pelrelio.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.ui.SelectGroupFragment;


import com.pelrelio.teacher.storage.GroupStore;

import console.ConsoleServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as Android starts it, against the console stand-in with its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ConsoleServer console;
    protected Context context;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startConsole() throws Exception {
        context = RuntimeEnvironment.getApplication();
        console = new ConsoleServer(Paths.get("stubs/console.txt"));
        // commit writes synchronously, so the service reads the console URL as soon as it asks.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_text", console.getUrl()).commit();
    }

    // Starts an activity as Android does; the test's end stops it as Android would
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup();
        // The controller is kept so that stopAll can destroy the activity after the test.
        launched.add(controller);
        return controller.get();
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : launched) {
            try {
                // Errors from an activity already torn down are ignored so that the rest of the
                // cleanup still runs.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // GroupStore is static, so the selection and groups are cleared to keep them from carrying
        // into the next test.
        LocalService.shutdown();
        GroupStore.selectGroup(-1, null);
        GroupStore.clearGroups();
        console.stop();
    }

    protected static LocalService createService() {
        ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class);
        // Only create runs; nothing binds. onCreate publishes the service, which activities find
        // through getInstance.
        return controller.create().get();
    }

    // Runs the main looper until the condition holds (10 s at most)
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass idles 100 ms of main-looper time and then sleeps 20 ms of real time so worker
        // threads can post. After 10 s of wall clock, an AssertionError is thrown.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as disconnected.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected MainActivity2 open(String login, String pin) {
        // The service must exist before the activity, which reaches it through
        // LocalService.getInstance.
        createService();
        AppPrefs.getInstance(context).setUsername(login);
        AppPrefs.getInstance(context).setPincode(pin);
        return launch(MainActivity2.class, null);
    }

    protected static Fragment shown(MainActivity2 activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static ListView list(MainActivity2 activity) {
        return (ListView) shown(activity).getView().findViewById(R.id.list);
    }

    protected static String rowText(ListView list, int position) {
        // A fresh row view is built from the adapter instead of reading a laid-out child.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt)).getText().toString();
    }

    protected static void pick(MainActivity2 activity, int position) {
        ListView list = list(activity);
        // The click goes through the ListView, so the item listener set in MainActivity2 runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // Logs in with the saved login and PIN and picks a group: its members are fetched
    protected MainActivity2 openGroup(int position) throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        pick(activity, position);
        // The member fetch ends by starting an activity. Its intent is taken off the queue so that
        // later checks see only new ones.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }
}
