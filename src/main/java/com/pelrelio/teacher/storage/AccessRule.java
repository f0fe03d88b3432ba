/*
 * Holds one timed access rule and converts it to and from a semicolon-separated record. The
 * constructor parses the id, name, start and end times, a lock-type letter and a string of weekday
 * digits, and serialize writes the same layout back. Times come back unpadded: a record with 08:05
 * is written as 8:5, which the constructor still reads as hour 8, minute 5.
 */
package com.pelrelio.teacher.storage;

public class AccessRule {
    public int id;
    public String name;
    public boolean[] activeDays = new boolean[7];
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public LockType lockType;

    // Parses "id;name;HH:MM;HH:MM;type;days"
    public AccessRule(String record) {
        // The -1 limit keeps trailing empty fields, so a record ending in an empty days field
        // still has a parts[5] of "" and no active days.
        String[] parts = record.split(";", -1);
        this.id = Integer.parseInt(parts[0]);
        this.name = parts[1];
        String[] startTokens = parts[2].split(":");
        this.startHour = Integer.parseInt(startTokens[0]);
        this.startMinute = Integer.parseInt(startTokens[1]);
        String[] endTokens = parts[3].split(":");
        this.endHour = Integer.parseInt(endTokens[0]);
        this.endMinute = Integer.parseInt(endTokens[1]);
        // Only the first letter counts, in either case; anything other than B or L, including the
        // H that serialize writes, becomes family.
        switch (parts[4].charAt(0)) {
            case 'B':
            case 'b':
                this.lockType = LockType.lock;
                break;
            case 'L':
            case 'l':
                this.lockType = LockType.school;
                break;
            default:
                this.lockType = LockType.family;
                break;
        }
        for (int i = 0; i < 7; i++) {
            this.activeDays[i] = false;
        }
        String daysField = parts[5];
        if (daysField != null) {
            // Each character must be a digit 0-6 naming an active day, so "135" marks days 1, 3
            // and 5.
            for (int i = 0; i < daysField.length(); i++) {
                int day = daysField.charAt(i) - 48;
                this.activeDays[day] = true;
            }
        }
    }

    public String serialize() {
        String result = "" + this.id + ";";
        result = result + this.name + ";";
        result = result + this.startHour + ":" + this.startMinute + ";";
        result = result + this.endHour + ":" + this.endMinute + ";";
        // The letters mirror the constructor's switch, so a serialized rule parses back to the
        // same lock type.
        switch (this.lockType) {
            case school:
                result = result + "L";
                break;
            case lock:
                result = result + "B";
                break;
            case family:
            default:
                result = result + "H";
                break;
        }
        result = result + ";";
        // Days are written in ascending order, so a rule read from "531" is written back as "135".
        for (int i = 0; i < 7; i++) {
            if (this.activeDays[i]) {
                result = result + i;
            }
        }
        return result;
    }
}
