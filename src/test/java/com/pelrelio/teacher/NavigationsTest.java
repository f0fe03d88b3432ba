/*
 * Drives the visited-pages screen through Robolectric. Messages fed into LocalService become list
 * rows. Context-menu choices on a row either post block rules, which the console server records,
 * or start a browser intent for the page. The second test taps a laid-out row after a pause and
 * resume and checks which page the posted rule names.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class NavigationsTest extends AppTestBase {
    /**
     * Builds a menu item whose context info points at the given list position, as a long-press on
     * that row would; the view is null and the row id equals the position.
     */
    private static RoboMenuItem option(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void visitedPagesAreListedAndOpenedOrBlocked() throws Exception {
        openGroup(0);
        LocalService service = LocalService.getInstance();
        service.onMessage("127.0.0.1", "http://news.example/world/today", true, "S1", "Mari", "1A");
        service.onMessage("127.0.0.1", "http://video.example", true, "S2", "Pablo", "1A");

        NavigationsActivity activity = launch(NavigationsActivity.class, null);
        ListView list = activity.findViewById(R.id.list);
        // Two messages arrive but exactly one row is expected; that row splits Mari's address into
        // host "news.example" and path "/world/today".
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mari", text(row, R.id.txt));
        assertEquals("news.example", text(row, R.id.txt2));
        assertEquals("/world/today", text(row, R.id.txt3));

        activity.onContextItemSelected(option(R.id.optBlockDomain, 0));
        activity.onContextItemSelected(option(R.id.optBlockWebsite, 0));
        // Polls until both posts have reached the console server; each must name mcblockurl.php,
        // group 1A and the full address.
        waitFor(() -> console.received().size() == 2);
        for (int kind = 0; kind < 2; kind++) {
            Map<String, String> rule = console.received().get(kind);
            assertEquals("mcblockurl.php", rule.get("script"));
            assertEquals("1A", rule.get("group"));
            assertEquals("http://news.example/world/today", rule.get("url"));
        }
        // The kinds are compared as sets, so either arrival order passes, but one must be "0" and
        // the other "1".
        assertEquals(java.util.Set.of("0", "1"), java.util.Set.of(console.received().get(0).get("kind"), console.received().get(1).get("kind")));

        activity.onContextItemSelected(option(R.id.optOpenWebSite, 0));
        // getNextStartedActivity also removes the intent from Robolectric's queue.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://news.example/world/today", open.getDataString());
    }

    // A tap opens the tapped page's menu, also after the screen was paused
    @Test
    public void tappedPageOpensItsOwnMenuAfterAResume() throws Exception {
        openGroup(0);
        LocalService.getInstance().onMessage("127.0.0.1", "http://news.example/world", true, "S1", "Mari", "1A");
        LocalService.getInstance().onMessage("127.0.0.1", "http://maps.example/route", true, "S2", "Pablo", "1A");
        // setup() runs create, start and resume with a layout pass, so the list has child views
        // that performItemClick can use.
        ActivityController<NavigationsActivity> controller = Robolectric.buildActivity(NavigationsActivity.class).setup();
        controller.pause().resume();
        ListView list = controller.get().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the dialog's second entry must post a rule for Pablo's page at row 1, not for
        // Mari's.
        menu.getListView().performItemClick(null, 1, 1);
        waitFor(() -> console.received().size() == 1);
        assertEquals("http://maps.example/route", console.received().get(0).get("url"));
        controller.pause().stop().destroy();
    }
}
