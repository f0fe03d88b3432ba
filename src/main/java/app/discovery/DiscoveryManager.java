/*
 * Runs a background thread that joins a multicast group, announces the local session and passes
 * each accepted packet to registered listeners. Each incoming datagram is decrypted with the group
 * password and checked for its tags. It is then posted to the service's main looper, and the
 * thread waits until that dispatch is done before receiving again. Session state lives in
 * GroupStore's static fields. startSession, requestStop and requestResend only set volatile flags,
 * which the receive loop polls about once a second to send updates, resends and the session-end
 * event. setRunning creates the receiver or stops it and waits for it to exit.
 */
package app.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.provider.Settings;

import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.network.NetworkHelper;
import com.pelrelio.teacher.storage.CryptoUtil;
import com.pelrelio.teacher.storage.GroupStore;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONObject;

public class DiscoveryManager {
    private LocalService service;
    /**
     * Owns the sockets and Wi-Fi locks, and every send runs on its thread. A BindException ends
     * only the current pass of the outer loop, which then reopens everything. Any other exception,
     * including an interrupt during a sleep, ends the thread and sends onStopped to the listeners.
     */
    private class Receiver implements Runnable {
        /**
         * Set by stop() from another thread; checked at the top of both loops.
         */
        private volatile boolean stopRequested = false;
        private boolean finished = false;
        private Thread thread;
        /**
         * False while a posted dispatch is pending, so the receive loop does not overwrite
         * currentPacket while listeners on the main thread read it.
         */
        private volatile boolean responseReady = true;
        private MulticastSocket multicastSocket = null;
        /**
         * Read by the outer sendPacket; exists only while a pass has its sockets open.
         */
        public DatagramSocket unicastSocket = null;
        /**
         * One packet object is reused for every datagram and read later by the main-thread task.
         */
        public DiscoveryPacket currentPacket = null;

        public Receiver() {
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.MAX_PRIORITY);
            // sendPacket reaches the socket through the manager's receiver, which must be this one
            // before the thread sends its first packet.
            DiscoveryManager.this.receiver = this;
            this.thread.start();
        }

        /**
         * Interrupting makes a pending Thread.sleep throw, which ends run. A blocked receive
         * returns within its one-second timeout, and the loop then sees the flag.
         */
        public void stop(boolean waitForExit) {
            this.stopRequested = true;
            try {
                this.thread.interrupt();
            } catch(Exception e1) {
            }
            if (waitForExit)
                try {
                    // Polls every 100 ms until run has returned; an interrupt of the calling
                    // thread ends the wait early.
                    while (this.thread.isAlive()) {
                        Thread.sleep(100);
                    }
                } catch(Exception e2) {
                }
            this.thread = null;
            System.gc();
        }
        @Override
        public void run() {
            Handler handler;

            try {
                // Binding the Handler to the main looper makes listener onMessage calls run on the
                // main thread; if this fails, the listeners get onStopped and nothing is opened.
                handler = new Handler(service.getMainLooper());
            } catch(Exception e1) {
                notifyStopped();
                this.finished = true;
                return;
            }
            try {
                while (true) {
                    if (this.stopRequested) {
                        System.gc();
                        break;
                    }
                    int timeOut;
                    int packetSize;
                    byte[] buffer;

                    WifiLock wifiLock = null;
                    MulticastLock multicastLock = null;
                    // Written on every pass; if the write throws, the outer catch ends the thread.
                    Settings.System.putInt(service.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
                    WifiManager wifi = (WifiManager)GroupStore.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // With the hotspot on, its address is the announced host name; otherwise the
                    // Wi-Fi connection's IP is used, and only then is a high-performance Wi-Fi
                    // lock created.
                    String addr = NetworkHelper.isWifiApEnabled() ? NetworkHelper.getHotspotAddress(GroupStore.getAppContext()) : "";
                    String sessionHostName = addr;
                    if ((wifi != null) && (addr.equals(""))) {
                        sessionHostName = NetworkHelper.intToIp(wifi.getConnectionInfo().getIpAddress());
                        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
                    }
                    try {
                        if ((wifiLock != null) && (!wifiLock.isHeld())) {
                            wifiLock.acquire();
                        }
                        if (wifi != null) {
                            // Taken for the whole pass so multicast datagrams reach the socket;
                            // the finally releases it once for this one acquire.
                            multicastLock = wifi.createMulticastLock("UDPDiscover");
                            multicastLock.setReferenceCounted(true);
                            multicastLock.acquire();
                        }
                        try {
                            try {
                                // Unbound socket on an ephemeral port, used only for sending to
                                // the group on DiscoveryConfig.requestPort.
                                unicastSocket = new DatagramSocket();
                                try {
                                    // Receiving binds to DiscoveryPacket.listenPort, while sends
                                    // go to DiscoveryConfig.requestPort.
                                    multicastSocket = new MulticastSocket(DiscoveryPacket.listenPort);
                                    // When a connected address is known, multicast traffic is tied
                                    // to that interface.
                                    InetAddress a = NetworkHelper.getConnectedAddress(wifi);
                                    if (a != null)
                                        multicastSocket.setInterface(a);
                                    multicastSocket.setReuseAddress(true);
                                    multicastSocket.setTimeToLive(4);
                                    // Replaced by the one-second timeout before each receive.
                                    multicastSocket.setSoTimeout(15000);
                                    // Room for 64 packets: 472 × 64 = 30208 bytes.
                                    multicastSocket.setReceiveBufferSize(DiscoveryPacket.packetSize() * 64);
                                    multicastSocket.joinGroup(InetAddress.getByName(DiscoveryPacket.multicastAddress));

                                    try {
                                        // Start of the five-second update interval; reset after
                                        // each update.
                                        long sessionTimerBase = System.currentTimeMillis();
                                        // Announces the session (op 5) as soon as the sockets are
                                        // open, before the first receive.
                                        sendSession(sessionHostName);
                                        // Receive
                                        // Wakes every second, so resends, updates and stops are
                                        // handled on time.
                                        timeOut = 1000;
                                        packetSize = DiscoveryPacket.packetSize();
                                        // One buffer and one DatagramPacket wrapper per iteration;
                                        // the buffer is shared by all iterations of this pass.
                                        buffer = new byte[packetSize];
                                        this.currentPacket = new DiscoveryPacket();
                                        try {
                                            while (!this.stopRequested) {
                                                try {
                                                    DatagramPacket packet = new DatagramPacket(buffer, packetSize);
                                                    try {
                                                        this.responseReady = true;
                                                        long sessionTimer = System.currentTimeMillis();
                                                        multicastSocket.setSoTimeout(timeOut);
                                                        // Blocks at most timeOut ms; a timeout skips to the
                                                        // periodic checks below.
                                                        multicastSocket.receive(packet);

                                                        // Copies the whole 472-byte buffer, not just the
                                                        // received length.
                                                        this.currentPacket.copyFrom(packet.getData());
                                                        boolean okCode = false;
                                                        // The magic tag stays in clear because both encrypt
                                                        // and decrypt start at offset 2. After decrypting in
                                                        // place, bytes 2–3 must hold the version tag and
                                                        // byte 4 (the op) must be 1. Anything else is
                                                        // dropped without notice.
                                                        if (this.currentPacket.hasMagicTag()) {
                                                            CryptoUtil.decrypt(GroupStore.getPasswordBytes(true), this.currentPacket.data, 2);
                                                            if (this.currentPacket.hasVersionTag()) {
                                                                if (this.currentPacket.data[4] == 1) {
                                                                    try {
                                                                        NetworkHelper.findMatchingAddress(currentPacket.getHostName());
                                                                    } catch (Exception e1) {

                                                                    }
                                                                    okCode = true;
                                                                }
                                                            }
                                                        }
                                                        if (okCode) {
                                                            // Runs on the main thread, then releases the wait
                                                            // loop below.
                                                            Runnable updateTask = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    notifyMessage(currentPacket);
                                                                    responseReady = true;
                                                                }
                                                            };
                                                            // Cleared before posting, so the wait loop cannot
                                                            // pass before the task has run.
                                                            this.responseReady = false;
                                                            handler.post(updateTask);
                                                        }
                                                    } catch( SocketTimeoutException e2 ) { }
                                                    // Blocks the receive thread until dispatch finishes;
                                                    // an interrupt from stop() throws here and ends the
                                                    // thread.
                                                    while (!this.responseReady && !this.stopRequested) {
                                                        Thread.sleep(100);
                                                    }
                                                    // receive shrinks the packet length to the datagram
                                                    // size, so it is reset to the full buffer for the
                                                    // next call.
                                                    packet.setLength(packetSize);
                                                    // A resend flag is served within about a second and
                                                    // cleared before sending, so several requests in
                                                    // that time yield one announcement.
                                                    if (resendRequested) {
                                                        resendRequested = false;
                                                        sendSession(sessionHostName);
                                                    }
                                                    // Example: with base 10000 ms and an active session,
                                                    // the first iteration after 15000 ms sends an update
                                                    // and moves the base to that time.
                                                    if ((System.currentTimeMillis() > sessionTimerBase + 5000) && sessionActive) {
                                                        sessionTimerBase = System.currentTimeMillis();
                                                        sendUpdate(sessionHostName);
                                                    }
                                                    // Differs from the receiver's own flag: it ends the
                                                    // session, not the thread. sendEvent reads
                                                    // GroupStore.sessionName, so it has to run before
                                                    // the fields are cleared.
                                                    if (DiscoveryManager.this.stopRequested) {
                                                        sessionActive = false;
                                                        DiscoveryManager.this.stopRequested = false;
                                                        sendEvent(GroupStore.sessionGroup, sessionHostName, GroupStore.sessionStart);
                                                        GroupStore.sessionGroup = "";
                                                        GroupStore.sessionName = "";
                                                        GroupStore.sessionStart = 0;
                                                    }
                                                } catch( UnknownHostException e4 ) { }
                                            }
                                        } finally {
                                            this.currentPacket = null;
                                        }
                                    } finally {
                                        // Sockets close in reverse order of opening, after the
                                        // receive loop has exited.
                                        multicastSocket.close();
                                        multicastSocket = null;
                                    }
                                } finally {
                                    unicastSocket.close();
                                    unicastSocket = null;
                                }
                            } catch( BindException e3 ) { }
                        } finally {
                            if (multicastLock != null) {
                                multicastLock.release();
                            }
                        }
                    } finally {
                        if (wifiLock != null) {
                            while (!wifiLock.isHeld()) {
                                Thread.sleep(100);
                            }
                            wifiLock.release();
                        }
                    }
                }
            }
            catch(Exception e3) {
            }

            // Runs on the receiver thread, not the main thread, after any exit from the loop.
            notifyStopped();
            this.finished = true;
        }
    }

    /**
     * True from startSession until requestStop; gates the periodic updates.
     */
    private volatile boolean sessionActive = false;
    /**
     * Set by requestStop and consumed by the receive loop, which then sends the end event.
     */
    private volatile boolean stopRequested = false;
    /**
     * Guarded by synchronizing on the Vector itself; created in the constructor.
     */
    private Vector<DiscoveryListener> listeners = null;
    /**
     * While a dispatch runs, any further notifyMessage call delivers nothing.
     */
    private boolean dispatching = false;
    /**
     * Set by the Receiver constructor before its thread starts; null while stopped.
     */
    private Receiver receiver = null;
    private double sessionTimestamp = 0;
    private boolean running = false;
    private volatile boolean resendRequested = false;

    /**
     * Iterates under the list lock. An exception from one listener stops delivery to the later
     * ones and is swallowed.
     */
    private void notifyStopped() {
        try {
            synchronized(this.listeners) {
                Enumeration<DiscoveryListener> e = this.listeners.elements();
                DiscoveryListener l;

                while (e.hasMoreElements()) {
                    l = e.nextElement();
                    l.onStopped();
                }
            }
        } catch(Exception ignored) {
        }
    }

    /**
     * Fields are read once at fixed offsets, so every listener gets the same values. clearFlag
     * writes -1 at byte 134 and returns true, so okCode is always true here. An exception from a
     * listener skips the rest and is swallowed.
     */
    private void notifyMessage(DiscoveryPacket packet) {
        try {
            String hostName = packet.getHostName();
            String payload = packet.getPayload();
            boolean recipientFlag = packet.clearFlag();
            String shortId = packet.getShortId();
            String displayName = packet.getDisplayName();
            String groupName = packet.getExtraData();

            if (!this.dispatching) {
                this.dispatching = true;
                try {
                    synchronized (this.listeners) {
                        Enumeration<DiscoveryListener> e = this.listeners.elements();
                        DiscoveryListener l;

                        while (e.hasMoreElements()) {
                            l = e.nextElement();
                            l.onMessage(hostName, payload, recipientFlag, shortId, displayName, groupName);
                        }
                    }
                } finally {
                    this.dispatching = false;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The JSON text goes into a fresh, zero-filled packet behind the header.
     */
    private void sendJson(JSONObject json) {
        String payload = json.toString();
        DiscoveryPacket item = new DiscoveryPacket();
        // 127 is the op for JSON payloads. Any payload beyond 128 UTF-8 bytes is cut off.
        item.writeHeader(127);
        item.setPayload(payload);
        sendPacket(item);
    }
    /**
     * Encrypts the packet bytes in place from offset 2 and sends all 472 bytes to the group. It
     * uses the receiver's unicast socket, so it works only while a pass has its sockets open; all
     * callers run on that thread inside that block. IO errors drop the packet.
     */
    private void sendPacket(DiscoveryPacket packet) {
        try {
            CryptoUtil.encrypt(GroupStore.getPasswordBytes(true), packet.data, 2);
            DatagramPacket sPacket =new DatagramPacket(packet.data, DiscoveryPacket.packetSize(), InetAddress.getByName(DiscoveryPacket.multicastAddress), DiscoveryConfig.requestPort);
            this.receiver.unicastSocket.send(sPacket);
        } catch(IOException ignored) {
        }
    }
    /**
     * Announces this host under "se" with op 5; any failure is swallowed.
     */
    private void sendSession(String hostName) {
        try {
            JSONObject json = new JSONObject();
            json.put("op", 5);
            json.put("se", hostName);
            sendJson(json);
        }
        catch(Exception ignored) {
        }
    }

    // Convert current time to ole date
    private static double currentOleDate() {
        // 1.1574074074e-08 is 1 / 86,400,000, so milliseconds become days, and 25569.0 is the OLE
        // date of the Unix epoch. Example: 86,400,000 ms gives 1 + 25569 = 25570.
        return (System.currentTimeMillis() * 1.1574074074e-08) + 25569.0;
    }
    /**
     * op 4 end event. Its timestamp is the given start date, and it reads sessionName from
     * GroupStore at the time of the call.
     */
    private void sendEvent(String groupName, String hostName, double oleDate) {

        try {
            JSONObject json = new JSONObject();
            json.put("op", 4);
            json.put("se", hostName);
            json.put("gr", groupName);
            json.put("sn", GroupStore.sessionName);
            json.put("ts", oleDate);
            sendJson(json);
        }
        catch(Exception ignored) {
        }
    }
    private void sendUpdate(String hostName) {
        // Updates are sent only while GroupStore.sessionGroup is non-empty, which startSession sets
        // to the group name.
        if (!GroupStore.sessionGroup.equals("")) {
            // Carries the same fields as the end event, with the stored start time as ts in OLE
            // days.
            try {
                JSONObject json = new JSONObject();
                json.put("op", 3);
                json.put("se", hostName);
                json.put("gr", GroupStore.sessionGroup);
                json.put("sn", GroupStore.sessionName);
                json.put("ts", GroupStore.sessionStart);
                sendJson(json);
            }
            catch(Exception ignored) {
            }
        }
    }
    public void startSession( String groupName, String sessionName ) {
        // The start time is stored as an OLE date.
        GroupStore.sessionGroup = groupName;
        GroupStore.sessionName = sessionName;
        GroupStore.sessionStart = DiscoveryManager.currentOleDate();
        // Enables the five-second updates; they are sent only while the receiver is running.
        this.sessionActive = true;
    }
    /**
     * Stops the receiver and waits for it to exit, then starts again with freshly checked network
     * state; the start is skipped if there is no network.
     */
    public void restart() {
        setRunning(false);
        setRunning(true);
    }
    /**
     * Vector permits duplicates, so a listener added twice gets each event twice; removeListener
     * removes only the first occurrence.
     */
    public void addListener( DiscoveryListener listener ) {
        synchronized(this.listeners) {
            this.listeners.addElement(listener);
        }
    }
    /**
     * The end event is requested only when a group is set. Updates stop at once either way.
     */
    public void requestStop() {
        if (!GroupStore.sessionGroup.equals("")) {
            this.stopRequested = true;
        }
        this.sessionActive = false;
    }
    public void removeListener( DiscoveryListener listener ) {
        synchronized(this.listeners) {
            this.listeners.removeElement(listener);
        }
    }
    public void requestResend() {
        this.resendRequested = true;
    }
    /**
     * Does nothing when value equals the current state. Stopping waits for the thread and clears
     * the session fields without sending an end event. Starting returns early, leaving running
     * false, when there is neither a connection nor a hotspot. All exceptions are swallowed.
     */
    public void setRunning( boolean value ) {
        try {
            if (this.running != value) {
                if (!value) {
                    if (this.receiver != null) {
                        this.receiver.stop(true);
                        this.receiver = null;
                    }
                    GroupStore.sessionGroup = "";
                    GroupStore.lastSyncInfo = "";
                    this.sessionTimestamp = 0;
                    GroupStore.sessionName = "";
                    this.running = false;
                } else {
                    NetworkHelper.checkChanged();
                    if (!NetworkHelper.isConnectedOrHotspot(true))
                        return;
                    this.receiver = new Receiver();
                    // The thread has already started, so a request set before this point is
                    // dropped; the receiver's opening announcement covers that case.
                    this.resendRequested = false;
                    this.running = true;
                }
            }
        }
        catch(Exception ignored) {
        }

    }
    /**
     * The listener list must exist before add or remove is called; the receiver is created only by
     * setRunning(true).
     */
    public DiscoveryManager( LocalService service ) {
        this.service = service;
        this.listeners = new Vector<DiscoveryListener>();
    }
}
