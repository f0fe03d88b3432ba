package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.discovery.DiscoveryPacket;
import com.pelrelio.teacher.network.NetworkStateListener;
import com.pelrelio.teacher.network.NetworkStateMonitor;
import com.pelrelio.teacher.storage.CryptoUtil;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.ui.SelectGroupFragment;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The test plays the students' devices on the discovery group the login reply names.
 */
public class DiscoveryTest extends AppTestBase {
    private InetAddress group;
    private MulticastSocket devices;

    @Before
    public void joinGroup() throws Exception {
        group = InetAddress.getByName("239.255.42.1");
        devices = new MulticastSocket(33200);
        // Joining on the interface named "lo" keeps the multicast traffic on loopback.
        devices.joinGroup(new InetSocketAddress(group, 0), NetworkInterface.getByName("lo"));
    }

    @After
    public void leaveGroup() {
        devices.close();
    }

    // The app's next packet of this op, decrypted (null when none comes in time)
    private JSONObject next(int op, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        byte[] buffer = new byte[DiscoveryPacket.packetSize()];
        while (System.currentTimeMillis() < end) {
            // The remaining time is floored at 1 ms because a socket timeout of 0 would mean
            // waiting forever.
            devices.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            try {
                devices.receive(new DatagramPacket(buffer, buffer.length));
            } catch (SocketTimeoutException e) {
                // A timeout ends the wait with no match, so the method returns null.
                break;
            }
            DiscoveryPacket packet = new DiscoveryPacket();
            packet.copyFrom(buffer);
            CryptoUtil.decrypt(GroupStore.getPasswordBytes(true), packet.data, 2);
            // A datagram that lacks either tag after decryption, has a byte 4 other than 127 or
            // carries another op is skipped, and reading goes on until the deadline.
            if (packet.hasMagicTag() && packet.hasVersionTag() && packet.data[4] == 127) {
                JSONObject json = new JSONObject(packet.getPayload());
                if (json.getInt("op") == op) {
                    return json;
                }
            }
        }
        return null;
    }

    /**
     * Copies the whole UTF-8 encoding with no length check and no terminator, so the text must fit
     * its field.
     */
    private static void put(DiscoveryPacket packet, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, packet.data, offset, bytes.length);
    }

    private void report(String page, byte[] key) throws Exception {
        DiscoveryPacket packet = new DiscoveryPacket();
        packet.writeHeader(1);
        packet.setPayload(page);
        put(packet, 135, "S1");
        put(packet, 146, "Mari");
        put(packet, 173, "127.0.0.1");
        put(packet, 200, "1A");
        // Encrypted from index 2, as next decrypts the app's own packets, so the app can read it
        // only with the matching key.
        CryptoUtil.encrypt(key, packet.data, 2);
        devices.send(new DatagramPacket(packet.data, packet.data.length, group, DiscoveryPacket.listenPort));
    }

    @Test
    public void classSessionIsAnnouncedAndStudentReportsBecomeNavigations() throws Exception {
        setWifi(true);
        MainActivity2 activity = openGroup(0);
        JSONObject session = next(5, 5000);
        assertTrue(session.has("se"));

        // Choosing students makes the app send an op 3 update naming the group and the teacher's
        // mail.
        activity.onStudentsSelected();
        JSONObject update = next(3, 10000);
        assertEquals("1A", update.getString("gr"));
        assertEquals("ana@school.example", update.getString("sn"));

        // The first report uses a key other than the group's and is expected to be dropped; only
        // the second becomes a navigation, so the wait is for exactly one entry.
        report("http://news.example/ignored", new byte[32]);
        report("http://news.example/world/today", GroupStore.getPasswordBytes(true));
        waitFor(() -> AppPrefs.getInstance(context).getLastNavs().size() == 1);
        NavEvent event = AppPrefs.getInstance(context).getLastNavs().get(0);
        // The reported page is split into domain and path, the name comes from the display-name
        // field at 146, and the time is a 14-character string.
        assertEquals("news.example", event.getDomain());
        assertEquals("/world/today", event.getUrl());
        assertEquals("Mari", event.getName());
        assertEquals(0, event.getKind());
        assertEquals(14, event.getTime().length());

        // Ending the session sends an op 4 packet for the same group.
        LocalService.getInstance().stopSession();
        assertEquals("1A", next(4, 5000).getString("gr"));
    }

    @Test
    public void wifiConnectionStartsDiscoveryOfALoggedInTeacher() throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        // Logged in without Wi-Fi, no announcement arrives within 1.5 s; only the connectivity
        // broadcast below starts discovery.
        assertEquals(null, next(5, 1500));

        setWifi(true);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(connected);
        waitFor(() -> true);
        assertTrue(next(5, 5000).has("se"));
    }

    // Scan results after the service starts reach the network listeners
    @Test
    public void scanResultsReachTheNetworkListeners() throws Exception {
        createService();
        // A one-element array lets the anonymous listener count scans from inside its method.
        final int[] scans = {0};
        NetworkStateMonitor.addListener(new NetworkStateListener() {
            public void onConnectionState(NetworkInfo.State state) {
            }

            public void onWifiApState() {
            }

            public void onWifiState(int state) {
            }

            public void onScanResults() {
                scans[0]++;
            }
        });
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> scans[0] == 1);
    }
}
