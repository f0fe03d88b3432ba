/*
 * Keeps one realtime-database listener per group under rungroups/<path>/<name>/x0 and turns each
 * update into a LocalService call plus a notification to registered GroupListener objects.
 * syncGroups is the entry point: it sanitizes the wanted names, drops subscriptions that are no
 * longer wanted and adds missing ones. Every subscription shares one ValueEventListener, so the
 * group name is recovered from the snapshot's reference URL through decoding and extractKey. The
 * subscription map and the listener list are static and shared by all callers for the life of the
 * process; only the listener list is guarded by a lock.
 */
package com.pelrelio.teacher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class GroupSync {
    private static Vector<GroupListener> listeners = new Vector<GroupListener>();
    private static HashMap<String, Query> groupRefs = new HashMap<>();
    private static Context appContext = null;
    /**
     * Replaces every literal c1 with c2. Splitting with a quoted pattern and limit -1 keeps
     * trailing empty pieces, so a match at the very end is replaced too; for example
     * replaceAll("a.b.", ".", "_") gives "a_b_".
     */
    private static String replaceAll(String subject, String c1, String c2)
    {
        return TextUtils.join(c2, subject.split(Pattern.quote(c1), -1));
    }
    /**
     * Replaces a fixed list of percent escapes with their characters, in the order listed. Because
     * %25 comes after %23, "%2523" becomes "%23" and is not decoded again.
     */
    private static String decodeUrl(String s)
    {
        s = replaceAll(s, "%20", " ");
        s = replaceAll(s, "%3C", "<");
        s = replaceAll(s, "%3E", ">");
        s = replaceAll(s, "%23", "#");
        s = replaceAll(s, "%25", "%");
        s = replaceAll(s, "%7B", "{");
        s = replaceAll(s, "%7D", "}");
        s = replaceAll(s, "%7C", "|");
        s = replaceAll(s, "%5C", "\\");
        s = replaceAll(s, "%7E", "~");
        s = replaceAll(s, "%5B", "[");
        s = replaceAll(s, "%5D", "]");
        s = replaceAll(s, "%24", "$");
        s = replaceAll(s, "%26", "&");
        s = replaceAll(s, "%3D", "=");
        s = replaceAll(s, "%40", "@");
        s = replaceAll(s, "%3A", ":");
        s = replaceAll(s, "%3F", "?");
        s = replaceAll(s, "%2F", "/");
        s = replaceAll(s, "%3B", ";");
        s = replaceAll(s, "%60", "`");
        return s;
    }
    /**
     * Shared by every subscribed reference, so it learns which group fired only from the
     * snapshot's own reference.
     */
    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String name = "";
            try {

                // The reference's URL is percent-decoded and then passed through extractKey with
                // tail x0, which leaves only the group name.
                name = decodeUrl(URLDecoder.decode(snapshot.getRef().toString(), "UTF-8"));
                name = GroupSync.extractKey(name, "x0");

                LocalService service = LocalService.getInstance();

                // An existing node gives the holder (ac, empty if absent), the time (at, 0 if
                // absent or unparsable) and the keys under _u as authorized users. A missing node
                // means the group was deleted.
                if (snapshot.exists()) {
                    String holder = SnapshotReader.getStringOr(snapshot, "ac", "");
                    long t = SnapshotReader.getLong(snapshot, "at", 0);

                    ArrayList<String> authorizedUsers = new ArrayList<>();

                    if (snapshot.hasChild("_u")) {
                        DataSnapshot children = snapshot.child("_u");
                        for (DataSnapshot child : children.getChildren()) {
                            authorizedUsers.add(child.getKey());
                        }
                    }
                    service.updateGroup(name, holder, t, authorizedUsers);
                } else {
                    service.removeGroup(name);
                }

                GroupSync.notifyChanged(name);

            } catch (Exception ex) {
                // Listeners are told even on failure; name is still empty if the failure came
                // before it was extracted.
                GroupSync.notifyChanged(name);

            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            try {
                // Cancellation is reported with an empty key, not with the name of the group whose
                // listener was cancelled.
                GroupSync.notifyRemoved("");
            } catch (Exception ignored) {

            }
        }
    };

    /**
     * Drops everything up to and including "/rungroups/" (11 characters), then the next segment
     * and its slash, then the tail if the rest ends with it. For ".../rungroups/p/g1/x0" with tail
     * "x0" the steps give "p/g1/x0", then "g1/x0", then "g1". Only one segment after rungroups is
     * dropped.
     */
    public static String extractKey(String path, String tail) {
        int pos = path.indexOf("/rungroups/");
        if (pos >= 0) path=path.substring(pos + 11);

        pos = path.indexOf("/");

        if (pos >= 0) path=path.substring(pos + 1);
        if (!tail.equals("")) {
            if (!tail.startsWith("/")) tail = '/' + tail;
            if (path.endsWith(tail)) path=path.substring(0, path.length() - tail.length());
        }
        return path;
    }
    /**
     * Runs under the list's lock. A listener that throws ends the loop, so later listeners miss
     * this call, and the exception is only logged.
     */
    private static void notifyChanged(String key) {
        try {
            synchronized(listeners) {
                Enumeration<GroupListener> e = listeners.elements();

                while (e.hasMoreElements()) {
                    e.nextElement().onGroupChanged(key);
                }
            }
        }
        catch (Exception ex) {
            Log.v("FBSyncDeviceGroups", Log.getStackTraceString(ex));
        }

    }
    private static void notifyRemoved(String key) {
        try {
            synchronized(listeners) {
                Enumeration<GroupListener> e = listeners.elements();

                while (e.hasMoreElements()) {
                    e.nextElement().onGroupRemoved(key);
                }
            }
        }
        catch (Exception ex) {
            Log.v("FBSyncDeviceGroups", Log.getStackTraceString(ex));
        }

    }
    private static void subscribe(Context context, String path, final String name) {
        try {
            appContext = context.getApplicationContext();

            // Allows at most one reference per name. The map key ignores path, so a name that is
            // already present is not subscribed again under a different path.
            if (!groupRefs.containsKey(name)) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("rungroups").child(path).child(name).child("x0");
                ref.addValueEventListener(valueListener);
                groupRefs.put(name, ref);
            }

        } catch (Exception ex) {

        }
    }
    private static void unsubscribe(String name) {
        try {
            if (groupRefs.containsKey(name)) {
                groupRefs.get(name).removeEventListener(valueListener);
                groupRefs.remove(name);
            }

        } catch (Exception ex) {}
    }
    public static void addListener(Context context, GroupListener listener) {
        try {
            appContext = context.getApplicationContext();
            synchronized(listeners) {
                // A listener that is already present is not added a second time.
                if (!listeners.contains(listener))
                    listeners.addElement(listener);
            }
        }
        catch (Exception ignored) {

        }
    }

    public static void removeListener(GroupListener listener) {
        try {
            synchronized(listeners) {
                listeners.remove(listener);
            }
        }
        catch (Exception ignored){}
    }
    /**
     * Maps the characters the realtime database forbids in keys: . $ # / become _ and [ ] become (
     * ). For example "A.1[b]" becomes "A_1(b)".
     */
    static private String sanitizeKey(String s) {
        s = replaceAll(s, ".", "_");
        s = replaceAll(s, "$", "_");
        s = replaceAll(s, "#", "_");
        s = replaceAll(s, "[", "(");
        s = replaceAll(s, "]", ")");
        s = replaceAll(s, "/", "_");
        return s;
    }
    /**
     * Sanitizes each slash-separated segment but keeps the slashes, so "x/y.z" becomes "x/y_z" and
     * later names a nested child.
     */
    private static String encodePath(String s) {
        String[] subStrings = s.split(Pattern.quote("/"));
        for (int i = 0; i < subStrings.length; i++) subStrings[i] = sanitizeKey(subStrings[i]);
        s = TextUtils.join("/", subStrings);
        return s;
    }
    public static void syncGroups(Context context, String path, ArrayList<String> sources) {
        ArrayList<String> sourceKeys = new ArrayList<>();
        for (String source: sources) sourceKeys.add(encodePath(source));

        // Stale keys are collected first and removed afterwards, because unsubscribe removes
        // entries from groupRefs and would break the entrySet iteration.
        ArrayList<String> keys = new ArrayList<>();
        //Remove firebase connections whose key is no longer listed
        for (Map.Entry<String, Query> entry: groupRefs.entrySet()) {
            String key = entry.getKey();
            if (sourceKeys.indexOf(key) < 0) {
                keys.add(key);
            }
        }

        for (String key: keys) unsubscribe(key);

        //Add to firebase connections that are not yet created
        for (String sourceKey: sourceKeys)
            if (!groupRefs.containsKey(sourceKey))
                subscribe(context, path, sourceKey);

    }
}
