/*
 * Lists the members of the group currently selected in GroupStore and lets the user toggle, select
 * all, invert, sort, send presence or confirm. Every action changes the shared GroupStore entries
 * in place and then asks the adapter to redraw. The intent's "flag" sets mode: mode 0 starts with
 * every member selected and hands off to MainActivity2 on done, mode 2 hides the select and
 * presence buttons, and any mode other than 0 clears the selection on done. A thread started in
 * onResume and interrupted in onPause redraws the list every five seconds.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.model.GroupMember;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.storage.GroupStore;

import java.util.Arrays;
import java.util.Comparator;

public class StudentsActivity extends Activity {
    private ListView listView;
    private StudentAdapter adapter;
    /**
     * List scroll state, captured before each redraw.
     */
    private Parcelable listState = null;
    /**
     * Created in each onResume and interrupted in onPause.
     */
    private Thread refreshThread = null;
    /**
     * False for group source 0; row taps then do nothing and the selection options are hidden.
     */
    private boolean selectionEnabled = true;
    /**
     * Copied from the intent's "flag" extra; see onCreate.
     */
    private int mode = 0;

    /**
     * Sorts the selected group's entries in place by title, ignoring case. This sort sets
     * GroupStore's name mode to 1; the other two sorts set it to 0. Any failure, including no
     * selected group, is swallowed.
     */
    private void sortByTitle() {
        try {
            GroupStore.setNameMode(1);

            Arrays.sort(GroupStore.getSelectedGroup().entries, new Comparator<GroupMember>() {
                @Override
                public int compare(GroupMember item1, GroupMember item2) {
                    try {
                        // A null nickname throws here, and that pair is then reported as equal (0).
                        return item1.nickname.toLowerCase().compareTo(item2.nickname.toLowerCase());
                    } catch (Exception ignored) {
                    }
                    return 0;

                }
            });

            adapter.notifyDataSetChanged();


        } catch (Exception ignored) {}
    }

    /**
     * Puts members with primaryState first. Among the rest, those with secondaryState come next.
     * Ties are broken by name, ignoring case. For example A (primary), B (secondary) and C
     * (neither) sort as A, B, C whatever their names. Sets the name mode to 0.
     */
    private void sortByFamily() {
        try {
            ServerStatus sg = GroupStore.getSelectedGroup();

            GroupStore.setNameMode(0);

            Arrays.sort(sg.entries, new Comparator<GroupMember>() {
                @Override
                public int compare(GroupMember item1, GroupMember item2) {
                    try {
                        if (item1.primaryState == item2.primaryState) {
                            if (!item1.primaryState) {
                                if (item1.secondaryState == item2.secondaryState) {
                                    return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                                }
                                return item1.secondaryState ? -1 : 1;
                            }
                            return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                        }
                        return item1.primaryState ? -1 : 1;
                    } catch (Exception ignored) {
                    }
                    return 0;

                }
            });

            adapter.notifyDataSetChanged();

        } catch (Exception ignored) {}
    }
    /**
     * Same ordering as sortByFamily: primaryState first, then secondaryState, then name ignoring
     * case.
     */
    private void sortByState() {
        try {

            GroupStore.setNameMode(0);

            Arrays.sort(GroupStore.getSelectedGroup().entries, new Comparator<GroupMember>() {
                @Override
                public int compare(GroupMember item1, GroupMember item2) {
                    try {
                        if (item1.primaryState == item2.primaryState) {
                            if (!item1.primaryState) {
                                if (item1.secondaryState == item2.secondaryState) {
                                    return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                                }
                                return item1.secondaryState ? -1 : 1;
                            }
                            return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                        }
                        return item1.primaryState ? -1 : 1;
                    } catch (Exception ignored) {
                    }
                    return 0;

                }
            });

            adapter.notifyDataSetChanged();

        } catch (Exception ignored) {}
    }
    /**
     * Sets selected on every entry of the selected group. If there is no selected group, nothing
     * happens, because the failure is swallowed.
     */
    private void setAllSelected(boolean value) {
        try {
            ServerStatus sg = GroupStore.getSelectedGroup();
            for (int i = 0; i < sg.entries.length; i++) sg.entries[i].selected = value;

            adapter.notifyDataSetChanged();

        } catch (Exception ignored) {}
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flips each entry's selected flag, so two selected out of five becomes three selected.
     */
    private void invertSelection() {
        try {
            ServerStatus sg = GroupStore.getSelectedGroup();
            for (int i = 0; i < sg.entries.length; i++) sg.entries[i].selected = !sg.entries[i].selected;

            adapter.notifyDataSetChanged();

        } catch (Exception ignored) {}
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled ids return true; any other id falls through to the framework.
        switch (item.getItemId()) {
            case R.id.optDeselectAll:
                setAllSelected(false);
                return true;
            case R.id.optSelectAll:
                setAllSelected(true);
                return true;
            case R.id.optInvert:
                invertSelection();
                return true;
            case R.id.optOrderTitle:
                sortByTitle();
                return  true;

            case R.id.optOrderState:
                sortByState();
                return true;
            case R.id.optOrderFamily:
                sortByFamily();
                return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_students);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // GroupStore must already have a selected group when this activity starts.
        this.setTitle(GroupStore.getSelectedGroup().title);

        // A missing "flag" reads as 0, and a negative value leaves mode at 0. So flag -1 gives
        // mode 0 and flag 2 gives mode 2.
        if (getIntent().getExtras().getInt("flag") >= 0) mode = getIntent().getExtras().getInt("flag");

        adapter = new StudentAdapter(this, new String[]{}, mode);

        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped entry, found in the selected group's entries by its list
                // position, and saves the scroll state before redrawing.
                if (selectionEnabled) {
                    GroupMember[] entries = GroupStore.getSelectedGroup().entries;
                    entries[position].selected = !entries[position].selected;

                    listState = listView.onSaveInstanceState();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        final ImageView selectButton = findViewById(R.id.imSelect);
        // The button is registered for a context menu, and a plain click triggers a long click, so
        // a single tap opens the selection menu.
        registerForContextMenu(selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectButton.performLongClick();
            }
        });
        ImageView presenceButton = findViewById(R.id.imPresence);

        presenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LocalService service = LocalService.getInstance();
                    // Acts only when the service exists: it sends presence, clears every
                    // selection, then closes. Otherwise the tap does nothing.
                    if (service != null) {
                        service.sendPresence();
                        setAllSelected(false);
                        finish();
                    }
                } catch (Exception ignored) {}
            }
        });

        if (mode == 2) {
            selectButton.setVisibility(View.GONE);
            presenceButton.setVisibility(View.GONE);
        }
        ImageView done = findViewById(R.id.imDone);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 keeps the selection and, after scheduling this activity to finish, calls
                // MainActivity2's onStudentsSelected. Other modes clear the selection before
                // closing.
                if (mode != 0) {
                    setAllSelected(false);
                    listState = listView.onSaveInstanceState();
                    finish();
                }
                else {
                    finish();
                    MainActivity2.getInstance().onStudentsSelected();
                }
            }
        });

        // Source 0 makes the list read-only: no presence button, row taps ignored, and the
        // select-all, deselect and invert options hidden in the menu.
        switch (GroupStore.getGroupSource()) {
            case 0:
                presenceButton.setVisibility(View.GONE);
                selectionEnabled = false;
                break;
            case 1:
                selectionEnabled = true;
                break;
            default:
                break;
        }

        // Touches outside the window don't close the activity.
        setFinishOnTouchOutside(false);

        // Runs after the source check, so in mode 0 even a read-only list (source 0) opens with
        // every member selected.
        if (mode == 0) setAllSelected(true);

    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            switch (v.getId()) {
                case R.id.imSelect:
                    getMenuInflater().inflate(R.menu.student_select, menu);
                    // Only the selection options are hidden; the ordering options stay available.
                    if (!selectionEnabled) {
                        menu.findItem(R.id.optDeselectAll).setVisible(false);
                        menu.findItem(R.id.optInvert).setVisible(false);
                        menu.findItem(R.id.optSelectAll).setVisible(false);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.students, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Interrupting wakes the refresh thread from sleep with InterruptedException, which ends
        // its loop. If refreshThread is null, the exception is swallowed and the field is set to
        // null.
        try {
            unregisterForContextMenu(listView);

            refreshThread.interrupt();

        } catch (Exception ignored) {
            refreshThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new thread is made on each resume and redraws every 5000 ms. The redraw is posted to
        // the UI thread because adapters must be notified there.
        refreshThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        sleep(5000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listState = listView.onSaveInstanceState();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (InterruptedException ignored) {}
            }
        };

        refreshThread.start();
    }
}
