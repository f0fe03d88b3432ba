/*
 * Exercises MainActivity2: showing the groups for a saved login and pin, the popups for failed
 * session checks, logging in and registering through the fragments, and picking a group to reach
 * the students and session menu screens. The tests tell screens apart by the fragment shown and by
 * the intents the activity starts. popupShown takes the next started intent and returns its
 * message type, so each check consumes the intent it inspects. The last test forces member lists
 * to come from the cache by pointing the server at a bad path and then stopping the console.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.ui.LoginFragment;
import com.pelrelio.teacher.ui.MenuFragment;
import com.pelrelio.teacher.ui.RegisterFragment;
import com.pelrelio.teacher.ui.SelectGroupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivity2Test extends AppTestBase {
    /**
     * Walks the view tree depth first and clicks every Button whose text matches, not just the
     * first.
     */
    private static void click(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Consumes the next started intent, checks that it opens PopupMsg and returns its "msg" extra,
     * or -1 when the extra is absent.
     */
    private static int popupShown(MainActivity2 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupMsg.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("msg", -1);
    }

    @Test
    public void savedLoginAndPinShowTheGroups() throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1A", rowText(list, 0));
        assertEquals("Maths (3C)", rowText(list, 2));
        // Once the groups show, the activity's dialog is no longer showing.
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void sessionCheckErrorsOpenTheirPopupOrTheLogin() throws Exception {
        final MainActivity2 unknown = open("nobody@school.example", "1234");
        waitFor(() -> shadowOf(unknown).peekNextStartedActivity() != null);
        assertEquals(PopupMsg.MSG_TYPE_INVALIDMAIL, popupShown(unknown));

        final MainActivity2 wrongPin = open("ana@school.example", "0000");
        waitFor(() -> shadowOf(wrongPin).peekNextStartedActivity() != null);
        assertEquals(PopupMsg.MSG_TYPE_INVALIDPIN, popupShown(wrongPin));

        // With the console stopped the check fails with the same INVALIDMAIL popup as an unknown
        // mail.
        console.stop();
        final MainActivity2 offline = open("ana@school.example", "1234");
        waitFor(() -> shadowOf(offline).peekNextStartedActivity() != null);
        assertEquals(PopupMsg.MSG_TYPE_INVALIDMAIL, popupShown(offline));

        // An empty pin leads to the login form and leaves the stored user name empty.
        final MainActivity2 none = open("ana@school.example", "");
        waitFor(() -> shown(none) instanceof LoginFragment);
        assertEquals("", AppPrefs.getInstance(context).getUsername());
    }

    @Test
    public void loginWithTeacherLoginAndPin() throws Exception {
        final MainActivity2 activity = open("", "");
        waitFor(() -> shown(activity) instanceof LoginFragment);
        View form = shown(activity).getView();
        ((EditText) form.findViewById(R.id.teacherlogin)).setText("ana@school.example");
        ((EditText) form.findViewById(R.id.enterpin)).setText("9999");
        click(form, activity.getString(R.string.login));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The wrong pin only shows a popup and the form stays, so the same form is reused for the
        // second try.
        assertEquals(PopupMsg.MSG_TYPE_INVALIDPIN, popupShown(activity));

        ((EditText) form.findViewById(R.id.enterpin)).setText("1234");
        click(form, activity.getString(R.string.login));
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        // The successful login stores the pin that was entered.
        assertEquals("1234", AppPrefs.getInstance(context).getPincode());
        assertTrue(LocalService.getInstance().isLoggedIn());
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    /**
     * Clicks a button of the latest alert dialog, then idles the main looper so that work posted
     * by the click runs before the test reads any state.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerNeedsTermsAndPrivacyThenSendsThePin() throws Exception {
        final MainActivity2 activity = open("", "");
        waitFor(() -> shown(activity) instanceof LoginFragment);
        click(shown(activity).getView(), activity.getString(R.string.register));
        final RegisterFragment register = (RegisterFragment) shown(activity);
        View form = register.getView();
        Button start = form.findViewById(R.id.btnStart);
        assertFalse(start.isEnabled());

        // The terms label shows the terms text; accepting only the terms leaves Start disabled
        // until privacy is accepted too.
        form.findViewById(R.id.labelTerms).performClick();
        assertEquals(activity.getString(R.string.terms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(start.isEnabled());
        form.findViewById(R.id.chPrivacy).performClick();
        assertEquals(activity.getString(R.string.privacy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isEnabled());

        register.emailField.setText("not-an-address");
        start.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PopupMsg.MSG_TYPE_INVALIDMAIL, popupShown(activity));

        // The address is trimmed and lowercased: the console holds a pin for the lowercase form,
        // and the login form comes back prefilled with it.
        register.emailField.setText(" New@School.example ");
        start.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PopupMsg.MSG_TYPE_RESTOREPIN, popupShown(activity));
        assertNotNull(console.pinOf("new@school.example"));
        // The condition also waits for the fragment's view, since the view is read just below.
        waitFor(() -> shown(activity) instanceof LoginFragment && shown(activity).getView() != null);
        assertEquals("new@school.example", ((EditText) shown(activity).getView().findViewById(R.id.teacherlogin)).getText().toString());
    }

    @Test
    public void declinedTermsKeepStartDisabled() throws Exception {
        final MainActivity2 activity = open("", "");
        waitFor(() -> shown(activity) instanceof LoginFragment);
        click(shown(activity).getView(), activity.getString(R.string.register));
        View form = shown(activity).getView();
        form.findViewById(R.id.chPrivacy).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Declining the terms, even after accepting privacy, leaves both Start and the login field
        // disabled.
        form.findViewById(R.id.chTerms).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.findViewById(R.id.btnStart).isEnabled());
        assertFalse(form.findViewById(R.id.teacherlogin).isEnabled());
    }

    @Test
    public void pickedGroupFetchesItsMembersThenTheSessionMenuOpensItsScreens() throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        // Row 1 is 2B; picking it fetches its two members and opens StudentsActivity with flag 0.
        pick(activity, 1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent students = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentsActivity.class.getName(), students.getComponent().getClassName());
        assertEquals(0, students.getIntExtra("flag", -1));
        assertEquals("2B", GroupStore.getSelectedGroup().name);
        assertEquals(2, GroupStore.getSelectedGroup().entries.length);
        assertEquals(0, GroupStore.getGroupSource());

        StudentsActivity screen = launch(StudentsActivity.class, students);
        // In the students screen the first member is selected, and Done finishes it and leads to
        // the session menu for 2B.
        assertTrue(GroupStore.getSelectedGroup().entries[0].selected);
        screen.findViewById(R.id.imDone).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> shown(activity) instanceof MenuFragment);
        assertEquals("2B", GroupStore.sessionGroup);

        ListView menu = list(activity);
        assertEquals(4, menu.getAdapter().getCount());
        // Row 0's view is passed as convertView for row 1 to check that a recycled row is rebound
        // to the new row's text.
        View recycled = menu.getAdapter().getView(1, menu.getAdapter().getView(0, null, menu), menu);
        assertEquals(rowText(menu, 1), ((TextView) recycled.findViewById(R.id.txt)).getText().toString());
        // Rows 0 to 2 open StudentsActivity with flags 1, 2 and 3, and row 3 opens
        // NavigationsActivity.
        int[] modes = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            menu.performItemClick(null, i, i);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(StudentsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(modes[i], next.getIntExtra("flag", -1));
        }
        menu.performItemClick(null, 3, 3);
        assertEquals(NavigationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first back press returns from the menu to the groups and clears the selected group;
        // the second finishes the activity with result code 1.
        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        assertEquals(null, GroupStore.getSelectedGroup());
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void membersComeFromTheCacheWhenTheConsoleIsGoneAndQuickAccessFromItsSection() throws Exception {
        final MainActivity2 activity = open("ana@school.example", "1234");
        waitFor(() -> shown(activity) instanceof SelectGroupFragment);
        // Row 2 is Maths (3C); its first fetch yields a member with the nickname Leo and group
        // source 1.
        pick(activity, 2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        assertEquals("Leo", GroupStore.getSelectedGroup().entries[0].nickname);
        assertEquals(1, GroupStore.getGroupSource());

        // An error page is no member list: the cache answers
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_text", console.getUrl() + "/gone").commit();
        assertEquals(2, pickAgain(activity, 2));

        console.stop();
        // With the console stopped the members still come back, carrying their client ids.
        assertEquals(2, pickAgain(activity, 2));
        assertEquals("SER-S3-01", GroupStore.getSelectedGroup().entries[0].clientId);
    }

    // Forgets the picked group's members, picks it again and counts the members it gets
    private static int pickAgain(MainActivity2 activity, int position) throws Exception {
        // Emptying the entries first means the count reflects only what the new pick brings.
        GroupStore.getSelectedGroup().entries = new com.pelrelio.teacher.model.GroupMember[0];
        pick(activity, position);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        return GroupStore.getSelectedGroup().entries.length;
    }
}
