/*
 * Plays students' devices against the class session's socket server over loopback sockets. Each
 * Device connects, reads one greeting line and sends its serial. The test then watches the
 * matching GroupMember's online flag, the server's client count and the command lines written back
 * for the group's filter settings.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrelio.teacher.model.ConsoleState;
import com.pelrelio.teacher.model.GroupMember;
import com.pelrelio.teacher.model.SocketServer;
import com.pelrelio.teacher.storage.GroupStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class SocketServerTest extends AppTestBase {
    // A student's device: reads the server's name and sends its serial
    private static class Device {
        final Socket socket;
        final BufferedReader in;

        /**
         * The 5-second read timeout makes a silent server fail the test instead of hanging it;
         * print needs the explicit flush because autoflush acts only on println.
         */
        Device(String serial) throws Exception {
            socket = connect();
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            assertNotNull(in.readLine());
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.print(serial + "\n");
            out.flush();
        }
    }

    // The server binds its port on its own thread once the session starts
    private static Socket connect() throws Exception {
        // Refused connections are retried every 100 ms, 51 attempts in all, before the last
        // refusal is rethrown; other errors end the loop at once.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", SocketServer.PORT);
            } catch (java.net.ConnectException refused) {
                if (i == 50) {
                    throw refused;
                }
                Thread.sleep(100);
            }
        }
    }

    private static GroupMember member(String serial) {
        return GroupStore.getSelectedGroup().findEntry(serial);
    }

    @Test
    public void registeredDeviceTurnsItsStudentOnlineUntilItDisconnects() throws Exception {
        openGroup(1);
        final SocketServer server = LocalService.getInstance().getSocketServer();
        Device device = new Device("SER-2B-01");
        waitFor(() -> member("SER-2B-01").online);
        // A lower-case serial must still find the client registered in upper case.
        assertNotNull(server.findClient("ser-2b-01"));

        Device twin = new Device("SER-2B-01");
        // A second device with the same serial reads null, a closed stream, while the first stays
        // the only running client.
        assertNull(twin.in.readLine());
        waitFor(() -> server.getClientCount() == 1);
        assertTrue(server.findClient("SER-2B-01").isRunning());
        assertTrue(member("SER-2B-01").online);

        device.socket.close();
        waitFor(() -> server.getClientCount() == 0);
        assertTrue(!member("SER-2B-01").online);
    }

    /**
     * Reads the expected lines in order, then takes a 300 ms read timeout as proof that nothing
     * more was queued; another line, or a closed stream, fails.
     */
    private void expectCommands(String serial, String... commands) throws Exception {
        Device device = new Device(serial);
        for (String command : commands) {
            assertEquals(command, device.in.readLine());
        }
        device.socket.setSoTimeout(300);
        try {
            device.in.readLine();
            throw new AssertionError("unexpected command");
        } catch (SocketTimeoutException expected) {
        }
        device.socket.close();
    }

    @Test
    public void filterModeAndHoursQueueTheirCommandsToARegisteringDevice() throws Exception {
        openGroup(1);
        // Lock with from 0 queues "0" and "5"; Any with from 1 and day 0 queues "4"; from -1 with
        // day 1 queues "6"; from 2 queues nothing.
        GroupStore.setFilterMode(ConsoleState.Lock);
        GroupStore.setFilterFrom(0);
        expectCommands("SER-2B-01", "0", "5");
        GroupStore.setFilterMode(ConsoleState.Any);
        GroupStore.setFilterFrom(1);
        GroupStore.setFilterDay(0);
        expectCommands("SER-2B-02", "4");
        GroupStore.setFilterFrom(-1);
        GroupStore.setFilterDay(1);
        expectCommands("SER-2B-01", "6");
        GroupStore.setFilterFrom(2);
        expectCommands("SER-2B-02");
    }
}
