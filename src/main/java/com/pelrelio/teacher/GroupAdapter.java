/*
 * Builds one list row per group held in GroupStore, showing its title, who holds it with the time
 * last seen, and an icon chosen from the group's kind and hold state. The row count and each row's
 * data come from GroupStore, not from the names array given to the constructor. The current user's
 * name is read from AppPrefs once, when the adapter is built, and decides whether a held group
 * counts as locked for kinds 0 and 1.
 */
package com.pelrelio.teacher;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.storage.GroupStore;

import java.util.Calendar;
import java.util.TimeZone;

public class GroupAdapter extends ArrayAdapter<String> {

    private final MainActivity2 activity;
    private String currentUser = "";

    /**
     * Reads time as epoch milliseconds and returns hour and minute in the device's default zone,
     * because the zone is switched after the instant is set and the fields are then computed in
     * that zone.
     */
    public String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(TimeZone.getDefault());
        return "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" +
                calendar.get(Calendar.MINUTE);
    }
    @Override
    public int getCount() {
        // The count comes from GroupStore and not from the constructor's array, so getView must
        // read its rows from GroupStore as well.
        return GroupStore.getGroupCount();
    }

    public GroupAdapter(MainActivity2 context, String[] names) {
        super(context, R.layout.student_item, names);
        this.activity = context;

        // Read only here, so a username change after construction is not seen by this adapter.
        currentUser = AppPrefs.getInstance(context.getApplicationContext()).getUsername();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        // A fresh row is inflated on every call; the recycled view argument is not reused.
        View rowView = inflater.inflate(R.layout.group_item, null, true);

        // Any failure while binding, such as no group at this position, is swallowed, and the
        // partly filled row is still returned.
        try {
            TextView txtTitle = rowView.findViewById(R.id.txt);
            TextView desc = rowView.findViewById(R.id.txtdesc);

            ImageView imageView = rowView.findViewById(R.id.img);
            ImageView lockView = rowView.findViewById(R.id.imgLock);
            ServerStatus sg = GroupStore.getGroupAt(position);
            txtTitle.setText(sg.title);

            // A non-empty holder marks the group as taken. The description then reads
            // "<holder> - <last seen>", e.g. "<holder> - 14:30".
            boolean held = !sg.holder.equals("");

            // The separate lock image is always hidden; the lock state is shown through the main
            // icon instead.
            lockView.setVisibility(View.GONE);
            desc.setVisibility(held ? View.VISIBLE : View.GONE);


            String lockText = "";
            if (!sg.holder.equals("")) {
                lockText = sg.holder + " - " + formatTime(sg.lastSeen);
            }
            desc.setText(lockText);

            // Locked by someone other than the current user
            boolean locked = held && !sg.holder.equals(currentUser);

            // Kinds 0 and 1 show the lock only when the group is held by someone other than the
            // current user. Kinds 2 and 3 show it when the group is held at all. Other values keep
            // the layout's image.
            switch (sg.kind) {
                case 0:
                    imageView.setImageResource(locked ? R.drawable.grouplock : R.drawable.select_group);
                    break;
                case 1:
                    imageView.setImageResource(locked ? R.drawable.grouplock : R.drawable.select_group_auto);
                    break;
                case 2:
                    imageView.setImageResource(held ? R.drawable.gclock : R.drawable.classroom_group);
                    break;
                case 3:
                    imageView.setImageResource(held ? R.drawable.tmlock : R.drawable.teams_group);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
        return rowView;
    }

}
