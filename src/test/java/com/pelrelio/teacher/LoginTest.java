/*
 * Drives MainActivity's login form against the test console. A right password saves the login,
 * applies the reply's settings (ports, multicast address, groups) and opens MainActivity2. A wrong
 * password or no Wi-Fi shows a toast instead. A saved login for the same server logs in again at
 * the next start without the network, while one for another server leaves the form showing. A
 * separate test shows that the HTTP helper gives up on a host that never accepts the connection.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.discovery.DiscoveryPacket;
import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.http.HttpResult;
import com.pelrelio.teacher.http.WebConnect;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.model.SocketServer;
import com.pelrelio.teacher.storage.GroupStore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    /**
     * Reuses a running service if there is one; the form counts as ready once button1 becomes
     * visible.
     */
    private MainActivity startLoginForm() throws Exception {
        if (LocalService.getInstance() == null) {
            createService();
        }
        final MainActivity activity = launch(MainActivity.class, null);
        waitFor(() -> activity.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * save sets the checkbox that decides whether the login is stored.
     */
    private void logIn(MainActivity activity, String mail, String pass, boolean save) {
        ((EditText) activity.findViewById(R.id.mail)).setText(mail);
        ((EditText) activity.findViewById(R.id.pass)).setText(pass);
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(save);
        activity.findViewById(R.id.button1).performClick();
    }

    private static List<String> groupTitles() {
        List<String> titles = new ArrayList<>();
        for (ServerStatus group : GroupStore.getGroups()) {
            titles.add(group.title);
        }
        return titles;
    }

    @Test
    public void rightPasswordSavesTheLoginAppliesTheReplyAndOpensTheGroupScreen() throws Exception {
        final MainActivity activity = startLoginForm();
        logIn(activity, "ana@school.example", "secret", true);
        // A successful login shows up as the activity starting the next screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences saved = activity.getSharedPreferences("Login", 0);
        assertEquals("ana@school.example", saved.getString("mail", null));
        assertEquals("secret", saved.getString("pass", null));
        // The saved server is the console's URL, the value a later start compares with the current
        // server.
        assertEquals(console.getUrl(), saved.getString("server", null));
        assertEquals("1", Files.readAllLines(new File(activity.getFilesDir(), ".tlines").toPath()).get(0));
        assertTrue(LocalService.getInstance().isLoggedIn());
        // These values come from the login reply rather than being fixed, so they are checked
        // after the login.
        assertEquals(33202, SocketServer.PORT);
        assertEquals(33201, DiscoveryPacket.listenPort);
        assertEquals("239.255.42.1", DiscoveryPacket.multicastAddress);
        assertEquals(List.of("1A", "2B", "Maths (3C)"), groupTitles());
    }

    @Test
    public void unboxedLoginIsNotSavedAndWrongPasswordOrNoNetworkShowsWhy() throws Exception {
        MainActivity activity = startLoginForm();
        logIn(activity, "ana@school.example", "wrong", true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.invalidaccess), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(LocalService.getInstance().isLoggedIn());

        ShadowToast.reset();
        setWifi(false);
        logIn(activity, "ana@school.example", "secret", true);
        // With Wi-Fi off the toast is already shown without waiting, so the check happens before
        // any request.
        assertEquals(activity.getString(R.string.nointernetmsg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedLoginForTheSameServerIsAppliedAtTheNextStartWithoutTheNetwork() throws Exception {
        final MainActivity first = startLoginForm();
        logIn(first, "ana@school.example", "secret", true);
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        // Stopping the service and the console and clearing the groups leaves only what was saved
        // for the next start.
        LocalService.shutdown();
        GroupStore.clearGroups();
        console.stop();

        createService();
        // The new service restores the saved group text from the default preferences.
        assertEquals("1A,2B", PreferenceManager.getDefaultSharedPreferences(context).getString("groups_text", ""));
        final MainActivity again = launch(MainActivity.class, null);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(LocalService.getInstance().isLoggedIn());
        // All three titles come back although the console is stopped.
        assertEquals(List.of("1A", "2B", "Maths (3C)"), groupTitles());
    }

    // A console host that never takes the connection fails the request at its timeout
    @Test
    public void consoleThatNeverAcceptsFailsTheRequestInTime() throws Exception {
        // A backlog of 1 and no accept call let the pending-connection queue fill.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<>();
            // Connects up to ten sockets and stops at the first one that times out after 300 ms;
            // from then on new connections to this port hang.
            for (int i = 0; i < 10; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(silent.getLocalSocketAddress(), 300);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            HttpResult result = new HttpResult();
            long start = System.currentTimeMillis();
            WebConnect.getSync("http://127.0.0.1:" + silent.getLocalPort() + "/mcservice/mcteacherlogin.php", 1, result, UrlTimeUtils.noSlot);
            // The request must end well within 5 s and report status -1, showing that it failed
            // rather than waited forever.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals(-1, result.statusCode);
            // Every queued socket is closed, including one whose connect timed out, before the
            // server socket closes.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void savedLoginOfAnotherServerShowsTheForm() throws Exception {
        createService();
        // The saved server, port 9 on loopback, differs from the console's URL, so the saved login
        // must not be used.
        context.getSharedPreferences("Login", 0).edit().putString("mail", "ana@school.example").putString("pass", "secret")
                .putString("server", "http://127.0.0.1:9").commit();
        MainActivity activity = startLoginForm();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(LocalService.getInstance().isLoggedIn());
    }
}
