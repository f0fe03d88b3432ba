/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a place in the
 * in-memory tree that value listeners watch.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final List<ValueEventListener> listeners = new ArrayList<>();

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            listeners.add(listener);
            if (!database.watched.contains(this)) {
                database.watched.add(this);
            }
        }
        // Calls the listener at once on the calling thread, unlike Firebase, which delivers the
        // first value later on the main thread.
        listener.onDataChange(new DataSnapshot(getRef(), database.read(path)));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                database.watched.remove(this);
            }
        }
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    void deliver() {
        List<ValueEventListener> current;
        synchronized (database) {
            current = new ArrayList<>(listeners);
        }
        for (ValueEventListener listener : current) {
            listener.onDataChange(new DataSnapshot(getRef(), database.read(path)));
        }
    }
}
