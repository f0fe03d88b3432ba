/*
 * Static readers that pull typed values from a realtime-database snapshot or its named child. Each
 * returns the caller's default when the node is missing or its value doesn't convert.
 */
package com.pelrelio.teacher;

import com.google.firebase.database.DataSnapshot;

public class SnapshotReader {
    /**
     * Casts the stored value, so only a real boolean works; a stored string "true" fails the cast
     * and yields defValue.
     */
    public static boolean getBoolean(DataSnapshot snapshot, String name, boolean defValue) {
        try {
            if(snapshot.exists()) {
                DataSnapshot p = snapshot.child(name);
                if (p.exists()) {
                    return (boolean) p.getValue();
                }
            }

        }
        catch (Exception ignored) {}
       return defValue;
    }

    /**
     * Parses the value's text, so 5 or "5" gives 5, while 5.5 or "x" yields defValue.
     */
    public static int getInt(DataSnapshot snapshot, String name, int defValue) {
        try {
            if(snapshot.exists()) {
                DataSnapshot p = snapshot.child(name);
                if (p.exists()) {
                    return Integer.parseInt(p.getValue().toString());
                }
            }
        }
        catch (Exception ignored) {}
        return defValue;
    }

    /**
     * Reads the snapshot's own value as text, not the value of a child.
     */
    public static String getString(DataSnapshot snapshot, String defValue) {
        try {
            if(snapshot.exists()) {
                return snapshot.getValue().toString();
            }
        }
        catch (Exception ignored) {}
        return defValue;
    }

    public static String getStringOr(DataSnapshot snapshot, String name, String defValue) {
        try {
            if(snapshot.exists()) {
                DataSnapshot p = snapshot.child(name);
                if (p.exists()) {
                    return p.getValue().toString();
                }
            }
        }
        catch (Exception ignored) {}
        return defValue;
    }

    /**
     * Works like getInt but for long. A value stored as 3.0 reads as "3.0", fails to parse and
     * yields defValue.
     */
    public static long getLong(DataSnapshot snapshot, String name, long defValue) {
        try {
            if(snapshot.exists()) {
                DataSnapshot p = snapshot.child(name);
                if (p.exists()) {
                    return Long.parseLong(p.getValue().toString());
                }
            }
        }
        catch (Exception ignored) {}
        return defValue;
    }

    public static boolean getBooleanValue(DataSnapshot snapshot, boolean defValue) {
        try {
            if(snapshot.exists()) {
                return (boolean) snapshot.getValue();
            }
        }
        catch (Exception ignored) {}
        return defValue;
    }
}
