/*
 * Holds one timetable slot and converts it to and from a semicolon-separated
 * day;period;subject;room string.
 */
package com.pelrelio.teacher.storage;

import android.util.Log;

public class ScheduleEntry {
    public int day;
    public int period;
    public String subject, room;

    public ScheduleEntry() {
        day = 0;
        period = 0;
        subject = "";
        room = "";
    }

    public ScheduleEntry(String entry) {
        day = 0;
        period = 0;
        subject = "";
        room = "";

        parse(entry);
    }

    /**
     * "2;3;Math;B12" sets day 2, period 3, subject Math and room B12; without a fourth part the
     * room keeps its previous value. Fewer than three parts, or a non-numeric day or period,
     * throws.
     */
    public void parse(String entry) {
        String[] parts = entry.split(";");
        day = Integer.parseInt(parts[0]);
        period = Integer.parseInt(parts[1]);
        subject = parts[2];
        if(parts.length > 3) {
            room = parts[3];
        }
    }

    public String serialize() {
        String str = "";
        try {
            str = day + ";" + period + ";" + subject + ";" + room;
        } catch (Exception e) {
            Log.v("Subject", e.toString());
        }

        return str;
    }
}
