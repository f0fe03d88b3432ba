/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: an in-memory
 * tree of this process with the members GroupSync and SnapshotReader call. Value listeners hear
 * the current value when added and every change after it; DatabaseReference.setValue writes a
 * value as another teacher's device would.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final Map<String, Object> root = new TreeMap<>();
    final List<Query> watched = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<String>()).child(path);
    }

    // The value stored at the path, or null
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        List<Query> heard = new ArrayList<>();
        synchronized (this) {
            Map<String, Object> node = root;
            List<Map<String, Object>> parents = new ArrayList<>();
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(key);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(key, next);
                }
                node = (Map<String, Object>) next;
            }
            String last = path.get(path.size() - 1);
            if (value == null) {
                node.remove(last);
                // Nodes left without children are gone too
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    node = parents.get(i);
                    node.remove(path.get(i));
                }
            } else {
                node.put(last, copy(value));
            }
            for (Query query : watched) {
                List<String> other = query.path;
                int common = Math.min(other.size(), path.size());
                if (other.subList(0, common).equals(path.subList(0, common))) {
                    heard.add(query);
                }
            }
        }
        for (Query query : heard) {
            query.deliver();
        }
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    tree.put(entry.getKey().toString(), copy(entry.getValue()));
                }
            }
            return tree.isEmpty() ? null : tree;
        }
        return value;
    }
}
