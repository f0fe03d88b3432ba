/*
 * Exercises the student list screen in the modes chosen by the "flag" extra: selection (1),
 * battery charge (2) and command status (3). The tests change GroupMember fields directly on the
 * selected group's entries, which the screen renders. They then read rows built through the list
 * adapter, or the posts recorded by the console server. Group source 0 makes the list read-only,
 * while source 1 allows selection.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.model.GroupMember;
import com.pelrelio.teacher.storage.GroupStore;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class StudentsTest extends AppTestBase {
    private StudentsActivity students(int mode) {
        return launch(StudentsActivity.class, new Intent(context, StudentsActivity.class).putExtra("flag", mode));
    }

    /**
     * Returns the live entries array, so writes here change what the open screen shows on its next
     * row build.
     */
    private static GroupMember[] members() {
        return GroupStore.getSelectedGroup().entries;
    }

    /**
     * Builds a fresh row for the position and reads its main text.
     */
    private static String shownName(StudentsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt)).getText().toString();
    }

    @Test
    public void cloudGroupSelectionAndPresenceReachTheConsole() throws Exception {
        openGroup(2);
        StudentsActivity activity = students(1);
        ListView list = activity.findViewById(R.id.list);
        // A tap toggles row 1 only; Invert then flips every entry's selection.
        list.performItemClick(null, 1, 1);
        assertFalse(members()[0].selected);
        assertTrue(members()[1].selected);
        activity.onContextItemSelected(new RoboMenuItem(R.id.optInvert));
        assertTrue(members()[0].selected);
        assertFalse(members()[1].selected);

        // Presence posts the selected serials, here only SER-S3-01 after the invert, under group
        // 3C_MAT. It then finishes the screen and clears the selection.
        activity.findViewById(R.id.imPresence).performClick();
        waitFor(() -> console.received().size() == 1);
        Map<String, String> sent = console.received().get(0);
        assertEquals("mcpresence.php", sent.get("script"));
        assertEquals("3C_MAT", sent.get("group"));
        assertEquals("SER-S3-01", sent.get("students"));
        assertTrue(activity.isFinishing());
        assertFalse(members()[0].selected);
    }

    @Test
    public void selectAllNoneAndTheSortsOrderTheSameEntries() throws Exception {
        openGroup(0);
        GroupStore.setGroupSource(1);
        StudentsActivity activity = students(1);
        activity.onContextItemSelected(new RoboMenuItem(R.id.optSelectAll));
        for (GroupMember member : members()) assertTrue(member.selected);
        activity.onContextItemSelected(new RoboMenuItem(R.id.optDeselectAll));
        for (GroupMember member : members()) assertFalse(member.selected);

        // The title order shows short names, Lu before Mari before Pablo, while the state and
        // family orders show surname-first names.
        activity.onContextItemSelected(new RoboMenuItem(R.id.optOrderTitle));
        assertEquals("Lu", shownName(activity, 0));
        assertEquals("Mari", shownName(activity, 1));
        assertEquals("Pablo", shownName(activity, 2));

        // With primaryState set on entry 2, Pablo's row is expected first, followed by the rest in
        // surname order, Alonso before Garcia.
        members()[2].primaryState = true;
        activity.onContextItemSelected(new RoboMenuItem(R.id.optOrderState));
        assertEquals("Blanco Ruiz, Pablo", shownName(activity, 0));
        assertEquals("Alonso Diaz, Lucia", shownName(activity, 1));
        assertEquals("Garcia Lopez, Maria", shownName(activity, 2));

        // After entry 0's primaryState is cleared and entry 2's secondaryState is set, the family
        // order must put Maria before Lucia; the third row is not checked.
        members()[0].primaryState = false;
        members()[2].secondaryState = true;
        activity.onContextItemSelected(new RoboMenuItem(R.id.optOrderFamily));
        assertEquals("Garcia Lopez, Maria", shownName(activity, 0));
        assertEquals("Alonso Diaz, Lucia", shownName(activity, 1));
    }

    @Test
    public void groupSourceZeroIsReadOnlyAndBatteryModeShowsUnknownCharge() throws Exception {
        openGroup(0);
        assertEquals(0, GroupStore.getGroupSource());
        StudentsActivity activity = students(1);
        assertEquals(View.GONE, activity.findViewById(R.id.imPresence).getVisibility());
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertFalse(members()[0].selected);
        RoboMenu menu = new RoboMenu(context);
        activity.onCreateContextMenu(contextMenu(menu), activity.findViewById(R.id.imSelect), null);
        assertFalse(menu.findItem(R.id.optSelectAll).isVisible());
        assertTrue(menu.findItem(R.id.optOrderTitle).isVisible());

        StudentsActivity battery = students(2);
        // Battery mode hides the select button; before any charge is set, the first row shows "?"
        // in a visible battery field.
        assertEquals(View.GONE, battery.findViewById(R.id.imSelect).getVisibility());
        ListView list = battery.findViewById(R.id.list);
        TextView charge = list.getAdapter().getView(0, null, list).findViewById(R.id.txtBattery);
        assertEquals(View.VISIBLE, charge.getVisibility());
        assertEquals("?", charge.getText().toString());
    }

    // A row handed back for another student shows that student's charge, on an icon of its own
    @Test
    public void recycledBatteryRowShowsItsOwnStudent() throws Exception {
        openGroup(0);
        GroupStore.setGroupSource(1);
        members()[0].online = members()[1].online = true;
        members()[0].battery = "90";
        members()[1].battery = "30";
        ListView list = students(2).findViewById(R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        ImageView firstIcon = first.findViewById(R.id.img);
        // The convert view passed in is a second row built for position 0, so first keeps its own
        // icon for the comparison. Different constant states mean the two drawables do not share
        // state.
        View second = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("30", ((TextView) second.findViewById(R.id.txtBattery)).getText().toString());
        assertNotSame(firstIcon.getDrawable().getConstantState(), ((ImageView) second.findViewById(R.id.img)).getDrawable().getConstantState());
    }

    @Test
    public void statusModeShowsTheCommandsOfOnlineStudents() throws Exception {
        openGroup(0);
        GroupStore.setGroupSource(1);
        members()[0].online = true;
        members()[0].action = "mute";
        members()[1].action = "mute";
        StudentsActivity activity = students(3);
        ListView list = activity.findViewById(R.id.list);
        View online = list.getAdapter().getView(0, null, list);
        // The online member's mute action shows only the mute indicator; the same action on an
        // offline member hides the whole indicator.
        assertEquals(View.VISIBLE, online.findViewById(R.id.indicatorMute).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.indicatorPause).getVisibility());
        View offline = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, offline.findViewById(R.id.indicator).getVisibility());
    }

    /**
     * A dynamic proxy presents the RoboMenu as the ContextMenu that onCreateContextMenu takes and
     * forwards each call by reflection, so the test can read the items the activity set up.
     */
    private static ContextMenu contextMenu(RoboMenu menu) {
        return (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.invoke(menu, args));
    }
}
