package com.pelrelio.teacher.storage;

import android.content.Context;

import java.util.ArrayList;

/**
 * The slots section of the login reply, saved to ".slots" + suffix in the app's files: filter,
 * state, group, then one slot per line.
 */
public class SlotStore {
    private String filter;
    private int state;
    private String group;
    private ArrayList<String> slots;
    private String fileSuffix;

    public SlotStore(Context context, String suffix) {
        slots = new ArrayList<String>();
        filter = "";
        state = 0;
        group = "";
        fileSuffix = suffix;
    }

    public void addSlot(String slot) {
        slots.add(slot);
    }

    public void clearSlots() {
        slots.clear();
    }

    public void save() {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(filter);
        lines.add(Integer.toString(state));
        lines.add(group);
        lines.addAll(slots);
        GroupStore.saveLines(".slots" + fileSuffix, lines.toArray(new String[0]));
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
