package com.pelrelio.teacher.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * One student device on the SocketServer, a line protocol: the server's name goes out first, the
 * device's first line is its serial, and each queued command goes out as its number on a line.
 * The end of the stream or stop() ends the connection.
 */
public class ClientConnection implements Runnable {
    private final SocketServer server;
    private final Socket socket;
    private final String serverName;
    private String serial = "";
    private Writer writer = null;
    private volatile boolean running = false;

    public ClientConnection(SocketServer server, Socket socket, String serverName) {
        this.server = server;
        this.socket = socket;
        this.serverName = serverName;
    }

    public String getSerial() {
        return serial;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public synchronized void queueCommand(int command) throws IOException {
        writer.write(command + "\n");
        writer.flush();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            Log.d("ClientConnection", e.toString());
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                writer = new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF-8"));
                writer.write(serverName + "\n");
                writer.flush();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8")));
            String line = reader.readLine();
            if (line != null) {
                serial = line.trim();
                if (server.registerClient(serial, this)) {
                    while (running && reader.readLine() != null) {
                    }
                }
            }
        } catch (IOException e) {
            Log.d("ClientConnection", e.toString());
        }
        stop();
        server.removeClient(this);
    }
}
