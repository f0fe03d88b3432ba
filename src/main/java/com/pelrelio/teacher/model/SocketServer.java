/*
 * Runs a TCP listener on its own thread. Each connection accepted on PORT is wrapped in a
 * ClientConnection and kept in a list guarded by synchronizing on that list. registerClient and
 * removeClient mark the matching member of the selected GroupStore group online or offline and
 * post message 2 to LocalService; registerClient also queues the current lock and filter commands
 * on the new connection. startServer must run before any other method, because it creates the list
 * they lock on. stopServer closes the listening socket to end the accept loop, and stopAndWait
 * then polls until the list is empty.
 */
package com.pelrelio.teacher.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.storage.GroupStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketServer implements Runnable {
    /**
     * Read only when run opens the listening socket, so a change takes effect at the next
     * startServer.
     */
    public static int PORT = 33000;
    private ArrayList<ClientConnection> clients;
    private ServerSocket serverSocket = null;
    private Thread serverThread = null;
    /**
     * Volatile because run reads it in its loop on the server thread while stopServer writes it
     * from the caller's thread.
     */
    private volatile boolean running = false;
    /**
     * Starts true, so stopServer(true) returns at once when no server thread has run; run clears
     * it on entry and sets it again as its last step, which is what stopServer waits for.
     */
    private volatile boolean stopped = true;
    private boolean clientsChanged = false;
    private String serverName = "";

    /**
     * The context is not stored; only the name is kept and later passed to every ClientConnection.
     */
    public SocketServer(Context context, String name) {
        serverName = name;
    }

    // Cuenta el numero de clientes
    private int countClients() {
        synchronized(clients) {
            return clients.size();
        }
    }

    // Desconecta los clientes
    private void disconnectClients() {
        closeAllClients();
    }

    // Cierra la conexion a todos los clientes
    private void closeAllClients() {
        // Stops each connection while holding the list lock; a failing stop is logged and the loop
        // moves on to the next one. This method removes no entries.
        synchronized(clients) {
            for (int i = 0; i < clients.size(); i++) {
                ClientConnection c = clients.get(i);
                try {
                    c.stop();
                } catch (Exception e) {
                    Log.d("ServerRServer", e.toString());
                }
            }
        }
    }

    // Encuentra al cliente con ese serial
    public ClientConnection findClient(String serial) {
        synchronized(clients) {
            for (int i = 0; i < clients.size(); i++) {
                ClientConnection c = clients.get(i);
                // Unlike registerClient and removeClient, which compare serials with equals, this
                // match ignores case; the first match wins, and null means no connection has that
                // serial.
                if (c.getSerial().equalsIgnoreCase(serial)) {
                    return c;
                }
            }
        }
        return null;
    }

    // Elimina al cliente de la lista de todos los clientes
    public void removeClient(ClientConnection client) {
        GroupMember member;
        boolean encontrado;
        int i;
        // Null when no group is selected; then no member flag is touched.
        ServerStatus group = GroupStore.getSelectedGroup();
        // Another running connection with this serial, as registerClient counts it, keeps the
        // member online. Otherwise the member is marked offline before the connection leaves the
        // list.
        boolean held = false;
        synchronized(clients) {
            for (ClientConnection c : clients) {
                held = held || (c != client && c.isRunning() && c.getSerial().equals(client.getSerial()));
            }
        }
        if (!held && group != null && (member = group.findEntry(client.getSerial())) != null) {
            member.online = false;
        }
        synchronized(clients) {
            encontrado = false;
            i = 0;
            // Removal is by identity and stops at the first hit; a connection not in the list
            // removes nothing, yet the change is still notified below.
            while (i < clients.size() && !encontrado) {
                if (client == clients.get(i)) {
                    clients.remove(i);
                    encontrado = true;
                } else {
                    i++;
                }
            }
        }
        notifyClientsChanged(client);
    }

    // Registra al cliente: lo marca en linea si no esta duplicado y le envia el estado actual
    public boolean registerClient(String serial, ClientConnection client) {
        GroupMember member;
        // A duplicate is another running connection whose serial equals this one, case-sensitive;
        // the calling connection itself and stopped ones do not count.
        boolean duplicate = false;
        synchronized(clients) {
            int i = 0;
            while (i < clients.size() && !duplicate) {
                ClientConnection destino = clients.get(i);
                if (client != destino && destino.isRunning() && destino.getSerial().equals(serial)) {
                    duplicate = true;
                } else {
                    i++;
                }
            }
        }
        if (!duplicate) {
            ServerStatus group = GroupStore.getSelectedGroup();
            if (group != null && (member = group.findEntry(serial)) != null) {
                member.online = true;
            }
        }
        // The notification and the queued commands below happen even for a duplicate; only the
        // online flag and the return value depend on it.
        notifyClientsChanged(client);
        try {
            // Queues 0 when the filter mode is Lock, then one filter command. For example, mode
            // Lock, filterFrom 1 and filterDay 1 queue 0 then 6; filterFrom 0 queues 5 whatever
            // the day; any filterFrom other than -1, 0 or 1 adds nothing. An exception stops the
            // remaining steps and is ignored.
            if (GroupStore.getFilterMode() == ConsoleState.Lock) {
                client.queueCommand(0);
            }
            int filterFrom = GroupStore.getFilterFrom();
            if (filterFrom == 0) {
                client.queueCommand(5);
            } else if (filterFrom == -1 || filterFrom == 1) {
                int filterDay = GroupStore.getFilterDay();
                if (filterDay == 0) {
                    client.queueCommand(4);
                } else if (filterDay == 1) {
                    client.queueCommand(6);
                }
            }
        } catch (Exception e2) {
        }
        return !duplicate;
    }

    // Notifica los cambios en el cliente
    public void notifyClientsChanged(ClientConnection client) {
        // The message carries an empty Bundle, so receivers learn only that the list changed; a
        // send failure is logged, not passed on.
        clientsChanged = true;
        try {
            Bundle b = new Bundle();
            LocalService.getInstance().sendMessage(2, b);
        } catch (Exception e) {
            Log.d("ServerRServer", e.toString());
        }
    }

    public String getClientInfo(ClientConnection c) {
        return "";
    }

    public boolean isRunning() {
        return running;
    }

    public void onClientLogin(String device, ClientConnection client) {
    }

    public void startServer() {
        // Each start replaces the list with an empty one, dropping entries from any earlier run.
        clients = new ArrayList<>();
        serverThread = new Thread(this);
        // Set before the thread starts, whose accept loop runs only while it is set.
        running = true;
        serverThread.start();
    }

    // Para el server
    public void stopServer(boolean wait) {
        running = false;
        // Copied to a local because run may null the field on its own thread; closing it makes the
        // blocked accept throw, ending the loop.
        ServerSocket openSocket = serverSocket;
        if (openSocket != null) {
            try {
                openSocket.close();
            } catch (IOException e) {
                Log.d("ServerRServer", e.toString());
            }
        }
        closeAllClients();
        // Polls every 100 ms until run has finished its cleanup; an interrupt is logged and the
        // wait continues.
        while (!stopped && wait) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                Log.d("ServerRServer", e2.toString());
            }
        }
    }

    // Para el server y espera que se desconecten todos los clientes
    public void stopAndWait() {
        // Still waits when already stopped; in this class only removeClient shrinks the list, so
        // the loop ends once every connection has passed through it.
        if (running) {
            stopServer(true);
        }
        while (countClients() > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d("ServerRServer", e.toString());
            }
        }
    }

    public int getClientCount() {
        int size;
        synchronized(clients) {
            size = clients.size();
        }
        return size;
    }

    @Override
    public void run() {
        stopped = false;
        try {
            serverSocket = new ServerSocket(PORT);
            // An interrupt is seen only after the current accept returns.
            while (!Thread.currentThread().isInterrupted() && running) {
                Socket socket = serverSocket.accept();
                ClientConnection client = new ClientConnection(this, socket, serverName);
                // The connection is already in the list when start runs.
                synchronized(clients) {
                    clients.add(client);
                }
                client.start();
            }
        } catch (IOException e) {
            // Any IOException, including the one from stopServer closing the socket, leaves the
            // loop and falls through to cleanup.
            Log.d("ServerRServer", e.toString());
        }
        ServerSocket openSocket = serverSocket;
        if (openSocket != null) {
            try {
                openSocket.close();
                serverSocket = null;
            } catch (IOException e2) {
                Log.d("ServerRServer", e2.toString());
            }
        }
        // The socket is closed first so no new connection arrives, then connections are stopped,
        // and stopped is set last so stopServer(true) returns only after all of this.
        disconnectClients();
        running = false;
        stopped = true;
    }
}
