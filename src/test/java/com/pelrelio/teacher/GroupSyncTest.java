/*
 * Checks how group locks stored in the Firebase Realtime Database under rungroups, host, group and
 * x0 reach the app. One test writes another teacher's lock, checks the group store and the list
 * row it changes, then removes the lock again. The other pins down extractKey on sample paths and
 * shows, through a recording GroupListener, that syncGroups encodes names, subscribes each once
 * and stops following groups left out of a later call.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.ui.SelectGroupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GroupSyncTest extends AppTestBase {
    /**
     * Path of the lock node for one group of one host, the node whose writes the app is expected
     * to follow.
     */
    private static DatabaseReference lock(String host, String group) {
        return FirebaseDatabase.getInstance().getReference("rungroups").child(host).child(group).child("x0");
    }

    @Test
    public void anotherTeachersLockUpdatesTheGroupAndItsRemovalRemovesIt() throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        Map<String, Object> value = new HashMap<>();
        value.put("ac", "luis@school.example");
        value.put("at", 1700000000000L);
        // The keys of the _u map are expected back as the group's ids list.
        value.put("_u", Map.of("luis", true, "marta", true));
        lock("Room 12", "2B").setValue(value);
        // Idling the main looper delivers the database event before the store is read.
        shadowOf(Looper.getMainLooper()).idle();

        ServerStatus group = GroupStore.findGroup("2B");
        assertEquals("luis@school.example", group.holder);
        assertEquals(1700000000000L, group.lastSeen);
        assertEquals(Arrays.asList("luis", "marta"), group.ids);
        ListView list = list(activity);
        // Row 1 is 2B, between 1A and Maths (3C).
        View row = list.getAdapter().getView(1, null, list);
        TextView holder = row.findViewById(R.id.txtdesc);
        assertEquals(View.VISIBLE, holder.getVisibility());
        // The row shows the holder's mail, " - " and the time formatted by
        // GroupAdapter.formatTime, and its icon switches to grouplock.
        assertEquals("luis@school.example - " + new GroupAdapter(activity, new String[0]).formatTime(1700000000000L), holder.getText().toString());
        assertEquals(R.drawable.grouplock, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

        // Clearing the lock removes 2B from the store, and the list drops from three rows to two.
        lock("Room 12", "2B").setValue(null);
        assertNull(GroupStore.findGroup("2B"));
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Records only change notifications; removals are ignored.
     */
    private static class Recorder implements GroupListener {
        final List<String> changed = new ArrayList<>();

        @Override
        public void onGroupChanged(String name) {
            changed.add(name);
        }

        @Override
        public void onGroupRemoved(String name) {
        }
    }

    @Test
    public void keysAreTakenFromThePathEncodedAndSubscribedOnce() {
        // Read together: for the full URL the key is what follows "Room 12/", less "/x0" when the
        // path ends with the suffix, given with or without its slash; a path ending in another
        // segment keeps it, and the bare path with an empty suffix yields "1A/x0".
        assertEquals("1A", GroupSync.extractKey("https://db.example/rungroups/Room 12/1A/x0", "x0"));
        assertEquals("1A", GroupSync.extractKey("https://db.example/rungroups/Room 12/1A/x0", "/x0"));
        assertEquals("1A/y", GroupSync.extractKey("https://db.example/rungroups/Room 12/1A/y", "x0"));
        assertEquals("1A/x0", GroupSync.extractKey("Room 12/1A/x0", ""));

        createService();
        Recorder recorder = new Recorder();
        GroupSync.addListener(context, recorder);
        try {
            // Database keys may not contain '.', '#', '[' or ']', so names are encoded:
            // "Math.1[a]" becomes "Math_1(a)" and "B#2" becomes "B_2"; the duplicate name gives
            // one notification, not two.
            GroupSync.syncGroups(context, "Room 12", new ArrayList<>(Arrays.asList("Math.1[a]", "Math.1[a]", "B#2")));
            assertEquals(Arrays.asList("Math_1(a)", "B_2"), recorder.changed);
            recorder.changed.clear();
            lock("Room 12", "Math_1(a)").setValue(Map.of("ac", "x"));
            assertEquals(Arrays.asList("Math_1(a)"), recorder.changed);

            // A later sync without Math_1(a) drops its subscription, so a write to its lock no
            // longer notifies.
            GroupSync.syncGroups(context, "Room 12", new ArrayList<>(Arrays.asList("B#2")));
            recorder.changed.clear();
            lock("Room 12", "Math_1(a)").setValue(Map.of("ac", "y"));
            assertEquals(new ArrayList<String>(), recorder.changed);
        } finally {
            // The finally block removes the lock and the listener so later tests start without
            // them.
            lock("Room 12", "Math_1(a)").setValue(null);
            GroupSync.removeListener(recorder);
        }
    }
}
