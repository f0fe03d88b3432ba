/*
 * Builds the rows of a student list from the entries of the group currently selected in
 * GroupStore. The name array given to the constructor only seeds the superclass; the row count and
 * every value shown come from GroupStore on each bind. The mode fixed at construction picks what a
 * row shows: mode 2 swaps the student icon for a battery icon with a level and tint, mode 0 hides
 * the presence dot, and mode 3 adds command indicators for online students. Whether a student is
 * online comes from the local socket server when the group source is 0, and from the entry's own
 * fields when it is 1. A holder stored as the row's tag caches the child views and the last name,
 * icon, presence image and background set, so unchanged values are not set again.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.model.SocketServer;
import com.pelrelio.teacher.storage.GroupStore;

public class StudentAdapter extends ArrayAdapter<String> {

    /**
     * The last* fields record what was last applied to this row. -1 never matches a resource id,
     * so the first bind always sets the icon and the presence image.
     */
    static class StudentViewHolder {
        TextView nameView;
        TextView batteryView;
        ImageView iconView;
        ImageView stateView;
        LinearLayout indicatorLayout;
        ImageView muteIcon;
        ImageView pauseIcon;
        ImageView rebootIcon;
        ImageView shutdownIcon;
        ImageView timerIcon;
        ImageView shieldIcon;
        ImageView blockIcon;
        RelativeLayout container;

        String lastName = "";
        int lastIconRes = -1;
        int lastPresenceRes = -1;
        int lastBackgroundColor = -1;
    }

    /**
     * The modes checked below are 0, 2 and 3. Any other value gets the user icon, the presence dot
     * and the check highlight, but no indicators.
     */
    private int mode = 0;
    private final Activity activity;

    public StudentAdapter(Activity activity, String[] itemnames, int mode)
    {
        super(activity, R.layout.student_item, itemnames);
        this.activity = activity;
        this.mode = mode;

    }

    @Override
    public int getCount( ) {
        // Counts the selected group's entries, not the array passed to the constructor, so the
        // list follows GroupStore once the adapter is told its data changed.
        return GroupStore.getSelectedGroup().entries.length;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {

        View rowView = view;
        StudentViewHolder viewHolder = null;

        if(view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.student_item, null, true);

            try {
                viewHolder = new StudentViewHolder();
                // The holder is tagged before the lookups, so a reused row still carries a holder
                // even if one lookup throws; the later bind then fails inside its own try and is
                // logged.
                rowView.setTag(viewHolder);

                viewHolder.nameView = rowView.findViewById(R.id.txt);
                viewHolder.batteryView = rowView.findViewById(R.id.txtBattery);
                viewHolder.iconView = rowView.findViewById(R.id.img);
                viewHolder.stateView = rowView.findViewById(R.id.state);
                viewHolder.indicatorLayout = rowView.findViewById(R.id.indicator);
                viewHolder.muteIcon = rowView.findViewById(R.id.indicatorMute);
                viewHolder.pauseIcon = rowView.findViewById(R.id.indicatorPause);
                viewHolder.shieldIcon = rowView.findViewById(R.id.indicatorShield);
                viewHolder.blockIcon = rowView.findViewById(R.id.indicatorBlock);
                viewHolder.rebootIcon = rowView.findViewById(R.id.indicatorReboot);
                viewHolder.shutdownIcon = rowView.findViewById(R.id.indicatorShutdown);
                viewHolder.timerIcon = rowView.findViewById(R.id.indicatorTimer);
                viewHolder.container = rowView.findViewById(R.id.base);

                // Battery text starts hidden; only mode 2 makes it visible.
                viewHolder.batteryView.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        } else {
            viewHolder = (StudentViewHolder) rowView.getTag();
        }
        if(viewHolder != null) {
            try {
                // Both values are read on every bind, so a change of selected group or source
                // shows on the next redraw.
                ServerStatus selectedgroup = GroupStore.getSelectedGroup();
                int source = GroupStore.getGroupSource();

                // All flags start false, so with source 0 or any source other than 1 no indicator
                // can show.
                boolean online = false;
                boolean profilecmd_mute = false;
                boolean profilecmd_pause = false;
                boolean profilecmd_reboot = false;
                boolean profilecmd_shutdown = false;
                boolean profilecmd_timer = false;

                boolean appcmd_shield = false;
                boolean appcmd_block = false;

                // source 0 asks the local socket server whether the student is connected,
                // source 1 reads the state reported for the student
                if (source == 0) {
                    LocalService service = LocalService.getInstance();
                    if (service != null) {
                        try {
                            SocketServer server = service.getSocketServer();
                            if (server != null) {
                                // The student counts as online only when the server finds a client
                                // with the entry's clientId; any failure leaves the student
                                // offline.
                                online = (server.findClient(selectedgroup.entries[position].clientId) != null);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else if (source == 1) {
                    online = selectedgroup.entries[position].online;
                    // action must be non-null; otherwise the exception ends the bind here, and the
                    // row keeps the rest of its previous values.
                    profilecmd_mute = selectedgroup.entries[position].action.equals("mute");
                    profilecmd_pause = (selectedgroup.entries[position].type == 2);

                    // status holds a single value, so reboot and shutdown never show together; the
                    // same holds for commands 101 and 102 below.
                    profilecmd_reboot = (selectedgroup.entries[position].status == 10);
                    profilecmd_shutdown = (selectedgroup.entries[position].status == 20);

                    // Example: type 2 with count 5 sets timer and, through the next check, clears
                    // pause.
                    profilecmd_timer = (selectedgroup.entries[position].count > 0);
                    // a running timer hides the pause indicator
                    if (profilecmd_timer) {
                        profilecmd_pause = false;
                    }

                    appcmd_shield = (selectedgroup.entries[position].command == 101);
                    appcmd_block = (selectedgroup.entries[position].command == 102);

                }


                String name;
                // A name mode of 0 shows the plain name, otherwise the nickname.
                if(GroupStore.getNameMode()==0) {
                    name = selectedgroup.entries[position].name;
                } else {
                    name = selectedgroup.entries[position].nickname;
                }

                if(!viewHolder.lastName.equals(name)) {
                    viewHolder.nameView.setText(name);
                    viewHolder.lastName = name;
                }

                // In mode 2 the charging battery appears only when the entry is both charging and
                // online. In other modes the disabled user icon needs both active and connected to
                // be false.
                int iconId = R.drawable.user_ready;
                if(mode==2) {
                    if (selectedgroup.entries[position].charging && online) {
                        iconId = R.drawable.battery_small_charging;
                    } else {
                        iconId = R.drawable.battery_small;
                    }
                } else {
                    if (!selectedgroup.entries[position].active && !selectedgroup.entries[position].connected) {
                        iconId = R.drawable.user_disabled;
                    } else {
                        iconId = R.drawable.user_ready;
                    }
                }

                // Outside mode 2 the icon is set only when it differs from the last one set on this
                // holder; in mode 2 the battery text and tint follow the student on every bind.
                if(iconId != viewHolder.lastIconRes || mode==2) {
                    viewHolder.iconView.setImageResource(iconId);

                    if(mode==2) {
                        Drawable mDrawable;
                        int color;

                        // A battery of "?" shows "?" whether or not the student is online, tinted
                        // black for an active student and grey otherwise.
                        if (selectedgroup.entries[position].battery.equalsIgnoreCase("?")) {
                            viewHolder.batteryView.setVisibility(View.VISIBLE);
                            viewHolder.batteryView.setText(selectedgroup.entries[position].battery);

                            if (selectedgroup.entries[position].active) {
                                // mutate() gives this row its own drawable state, so the tint does
                                // not spread to other rows that use the same icon resource.
                                mDrawable = viewHolder.iconView.getDrawable().mutate();
                                color = ContextCompat.getColor(parent.getContext(), R.color.black);
                                DrawableCompat.setTint(mDrawable, color);
                            } else {
                                mDrawable = viewHolder.iconView.getDrawable().mutate();
                                color = ContextCompat.getColor(parent.getContext(), R.color.grey_700);
                                DrawableCompat.setTint(mDrawable, color);
                            }
                        } else {
                            if (online) {
                                // The battery text must parse as a number; a non-numeric value
                                // throws, and the catch below logs it. The shown level is
                                // truncated, e.g. "57.9" shows 57 in yellow.
                                double mybattery = Double.parseDouble(selectedgroup.entries[position].battery);
                                viewHolder.batteryView.setVisibility(View.VISIBLE);
                                viewHolder.batteryView.setText(String.format("%d", (int) mybattery));
                                // Bands: 80 and above is green, above 20 and below 80 is yellow,
                                // 20 and below is red; e.g. 80 is green and 20 is red.
                                if (mybattery >= 80) {
                                    mDrawable = viewHolder.iconView.getDrawable().mutate();
                                    color = ContextCompat.getColor(parent.getContext(), R.color.green_800);
                                    DrawableCompat.setTint(mDrawable, color);
                                } else if (mybattery > 20 && mybattery < 80) {
                                    mDrawable = viewHolder.iconView.getDrawable().mutate();
                                    color = ContextCompat.getColor(parent.getContext(), R.color.yellow_900);
                                    DrawableCompat.setTint(mDrawable, color);
                                } else if (mybattery <= 20) {
                                    mDrawable = viewHolder.iconView.getDrawable().mutate();
                                    color = ContextCompat.getColor(parent.getContext(), R.color.red_900);
                                    DrawableCompat.setTint(mDrawable, color);
                                }
                            } else {
                                // An offline student shows "?" even when a numeric battery is
                                // stored.
                                viewHolder.batteryView.setVisibility(View.VISIBLE);
                                viewHolder.batteryView.setText("?");

                                if (selectedgroup.entries[position].active) {
                                    mDrawable = viewHolder.iconView.getDrawable().mutate();
                                    color = ContextCompat.getColor(parent.getContext(), R.color.black);
                                    DrawableCompat.setTint(mDrawable, color);
                                } else {
                                    mDrawable = viewHolder.iconView.getDrawable().mutate();
                                    color = ContextCompat.getColor(parent.getContext(), R.color.grey_700);
                                    DrawableCompat.setTint(mDrawable, color);
                                }
                            }
                        }
                    }

                    // Recorded only after the icon and tint are applied, so the next bind outside
                    // mode 2 skips identical work.
                    viewHolder.lastIconRes = iconId;
                }

                if (mode == 0) {
                    viewHolder.stateView.setVisibility(View.GONE);
                } else {
                    // Presence shows in every mode except 0, and the image is swapped only when it
                    // changes.
                    int presence = (!online) ? R.drawable.presence_offline : R.drawable.presence_online;
                    if (presence != viewHolder.lastPresenceRes) {
                        viewHolder.stateView.setImageResource(presence);
                        viewHolder.lastPresenceRes = presence;
                    }
                }

                // 0 is a transparent background; checked entries get the highlight only outside
                // mode 2.
                int color = 0;
                if (selectedgroup.entries[position].checked && mode!=2) {
                    color = rowView.getContext().getResources().getColor(R.color.colorCheck);
                }

                // Outside mode 2 every indicator is hidden first; in mode 3 the block below may
                // show some again in the same bind.
                if(mode!=2) {
                    viewHolder.indicatorLayout.setVisibility(View.GONE);
                    viewHolder.muteIcon.setVisibility(View.GONE);
                    viewHolder.pauseIcon.setVisibility(View.GONE);
                    viewHolder.shieldIcon.setVisibility(View.GONE);
                    viewHolder.blockIcon.setVisibility(View.GONE);
                    viewHolder.rebootIcon.setVisibility(View.GONE);
                    viewHolder.shutdownIcon.setVisibility(View.GONE);
                    viewHolder.timerIcon.setVisibility(View.GONE);

                    // This block never runs in mode 2, so rows in that mode never have their
                    // background set here.
                    if(viewHolder.lastBackgroundColor != color) {
                        viewHolder.iconView.setBackgroundColor(color);
                        viewHolder.lastBackgroundColor = color;
                    }
                }

                if (mode == 3) {
                    // Every command flag stays false unless the source is 1, so a mode 3 list fed
                    // by source 0 shows no indicators, even for online students.
                    if (online) {
                        // The indicator container shows only when at least one flag is set; e.g.
                        // mute alone shows the container with just the mute icon.
                        boolean showIndicators = profilecmd_mute || profilecmd_pause || appcmd_shield || appcmd_block ||
                                profilecmd_timer || profilecmd_reboot || profilecmd_shutdown;

                        viewHolder.muteIcon.setVisibility(profilecmd_mute ? View.VISIBLE : View.GONE);
                        viewHolder.pauseIcon.setVisibility(profilecmd_pause ? View.VISIBLE : View.GONE);
                        viewHolder.shieldIcon.setVisibility(appcmd_shield ? View.VISIBLE : View.GONE);
                        viewHolder.blockIcon.setVisibility(appcmd_block ? View.VISIBLE : View.GONE);
                        viewHolder.rebootIcon.setVisibility(profilecmd_reboot ? View.VISIBLE : View.GONE);
                        viewHolder.shutdownIcon.setVisibility(profilecmd_shutdown ? View.VISIBLE : View.GONE);
                        viewHolder.timerIcon.setVisibility(profilecmd_timer ? View.VISIBLE : View.GONE);

                        viewHolder.indicatorLayout.setVisibility(showIndicators ? View.VISIBLE : View.GONE);
                    } else {
                        viewHolder.indicatorLayout.setVisibility(View.GONE);
                        viewHolder.muteIcon.setVisibility(View.GONE);
                        viewHolder.pauseIcon.setVisibility(View.GONE);
                        viewHolder.shieldIcon.setVisibility(View.GONE);
                        viewHolder.blockIcon.setVisibility(View.GONE);
                        viewHolder.rebootIcon.setVisibility(View.GONE);
                        viewHolder.shutdownIcon.setVisibility(View.GONE);
                        viewHolder.timerIcon.setVisibility(View.GONE);
                    }

                } else {
                    // This hiding is needed for mode 2, where the hiding above was skipped; in
                    // other modes it repeats that step.
                    viewHolder.indicatorLayout.setVisibility(View.GONE);
                    viewHolder.muteIcon.setVisibility(View.GONE);
                    viewHolder.pauseIcon.setVisibility(View.GONE);
                    viewHolder.shieldIcon.setVisibility(View.GONE);
                    viewHolder.blockIcon.setVisibility(View.GONE);
                    viewHolder.rebootIcon.setVisibility(View.GONE);
                    viewHolder.shutdownIcon.setVisibility(View.GONE);
                    viewHolder.timerIcon.setVisibility(View.GONE);
                }
            } catch(Exception ex) {
                // Any failure ends the bind and is only logged; the row is still returned, keeping
                // whatever was already set.
                Log.d("STUDENTADP", ex.toString());
            }
        }

        return rowView;
    }
}
