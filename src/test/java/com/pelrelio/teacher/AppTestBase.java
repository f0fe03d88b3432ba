package com.pelrelio.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.pelrelio.teacher.storage.GroupStore;

import console.ConsoleServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as Android starts it, against the console stand-in with its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ConsoleServer console;
    protected Context context;

    @Before
    public void startConsole() throws Exception {
        context = RuntimeEnvironment.getApplication();
        console = new ConsoleServer(Paths.get("stubs/console.txt"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_text", console.getUrl()).commit();
    }

    @After
    public void stopAll() {
        LocalService.shutdown();
        GroupStore.selectGroup(-1, null);
        GroupStore.clearGroups();
        console.stop();
    }

    protected static LocalService createService() {
        ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class);
        return controller.create().get();
    }

    // Runs the main looper until the condition holds (10 s at most)
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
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
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
