/*
 * Turns a server reply, already split into lines, into updates of the shared stores in GroupStore.
 * A line that starts with the twelve-character prefix tested by stripMarker opens a named section.
 * parseAll finds each marker, steps past it and hands the following lines to that section's
 * parser. Each parser reads non-empty lines until the next marker or the end of the list and
 * returns that index, so parseAll re-reads the marker and dispatches the next section. The three
 * store parsers are small state machines: their first lines fill fixed fields and the remaining
 * lines become entries.
 */
package com.pelrelio.teacher.http;

import android.content.Context;

import com.pelrelio.teacher.storage.CalendarStore;
import com.pelrelio.teacher.storage.GroupStore;
import com.pelrelio.teacher.storage.ScheduleStore;
import com.pelrelio.teacher.storage.SlotStore;
import com.pelrelio.teacher.storage.StringPair;

import java.util.ArrayList;

public class ScheduleParser {
    /**
     * Reads term, selected index, owner, title and subtitle in that order, then one entry per
     * line. For example T1, 3, X, Main, Sub, E1, E2 sets term T1, index 3, owner X, title Main and
     * subtitle Sub, then adds E1 and E2. A non-numeric second line makes Integer.parseInt throw
     * NumberFormatException out to the caller.
     */
    public static int parseHolidays(Context context, ArrayList<String> reader, int index, CalendarStore calendarStore) {
        int state = 0;
        boolean done = false;
        while (!done && index < reader.size()) {
            String line = reader.get(index);
            if (line != null && !line.equals("")) {
                if (!stripMarker(line).equals("")) {
                    // The next section marker stays unconsumed for the caller
                    done = true;
                    continue;
                } else if (state != 0) {
                    if (state == 1) {
                        if (calendarStore.setSelectedIndex(Integer.parseInt(line))) {
                            calendarStore.clearEntries();
                        }
                        state = 2;
                    } else if (state == 2) {
                        calendarStore.setOwner(line);
                        state = 3;
                    } else if (state == 3) {
                        calendarStore.setTitle(line);
                        state = 4;
                    } else if (state == 4) {
                        calendarStore.setSubtitle(line);
                        state = 5;
                    } else {
                        calendarStore.addEntry(line);
                    }
                } else {
                    calendarStore.setTerm(line);
                    calendarStore.clearEntries();
                    state = 1;
                }
            }
            index++;
        }
        // Saves only if the section held at least one line; a failing save is ignored and nothing
        // tells the caller.
        if (state > 0) {
            try {
                calendarStore.save();
            } catch (Exception e) {
            }
        }
        return index;
    }

    /**
     * Reads title, then selected index, then term, then one entry per line; clearAll runs right
     * after the index is set, before the term and entries are stored. Unlike parseHolidays, an
     * exception from save reaches the caller.
     */
    public static int parseSchedule(ArrayList<String> reader, int index, ScheduleStore scheduleStore) {
        boolean done = false;
        int state = 0;
        while (true) {
            if (done || index >= reader.size()) {
                break;
            }
            String line = reader.get(index);
            if (line != null && !line.equals("")) {
                if (!stripMarker(line).equals("")) {
                    done = true;
                    continue;
                } else if (state == 0) {
                    scheduleStore.setTitle(line);
                    state = 1;
                } else if (state != 1) {
                    if (state == 2) {
                        scheduleStore.setTerm(line);
                        state = 3;
                    } else {
                        scheduleStore.addEntry(line);
                    }
                } else {
                    scheduleStore.setSelectedIndex(Integer.parseInt(line));
                    scheduleStore.clearAll();
                    state = 2;
                }
            }
            index++;
        }
        if (state > 0) {
            scheduleStore.save();
        }
        return index;
    }

    /**
     * Reads filter, then an integer state, then group, then one slot per line. Slots are cleared
     * only when the filter line arrives, so a section with no lines keeps the old slots and skips
     * save.
     */
    public static int parseSlots(ArrayList<String> reader, int index, SlotStore slotStore) {
        boolean done = false;
        int state = 0;
        while (true) {
            if (done || index >= reader.size()) {
                break;
            }
            String line = reader.get(index);
            if (line != null && !line.equals("")) {
                if (!stripMarker(line).equals("")) {
                    done = true;
                    continue;
                } else if (state == 0) {
                    slotStore.setFilter(line);
                    slotStore.clearSlots();
                    state = 1;
                } else if (state == 1) {
                    slotStore.setState(Integer.parseInt(line));
                    state = 2;
                } else if (state != 2) {
                    slotStore.addSlot(line);
                } else {
                    slotStore.setGroup(line);
                    state = 3;
                }
            }
            index++;
        }
        if (state > 0) {
            slotStore.save();
        }
        return index;
    }

    // Hands each marked section to its parser, which returns the index of the next marker
    public static void parseAll(Context context, ArrayList<String> lines, int index) {
        while (index < lines.size()) {
            // Markers are matched after trimming here, whereas the section parsers test each line
            // untrimmed.
            String line = lines.get(index).trim();
            if (line != null) {
                String section = stripMarker(line);
                if (!section.equals("")) {
                    // Only these five names are dispatched, matched exactly, including SHEDULE as
                    // spelled; any other marker or ordinary line is passed over one line at a
                    // time.
                    if (section.equals("SECTIONLIST")) {
                        // The parser gets the index just past the marker and returns the index of
                        // the next marker, which the continue then re-examines without advancing.
                        index++;
                        index = parseSectionList(lines, index);
                        continue;
                    }
                    if (section.equals("HOLIDAYS")) {
                        index++;
                        index = parseHolidays(context, lines, index, GroupStore.calendarStore);
                        continue;
                    }
                    if (section.equals("SHEDULE")) {
                        index++;
                        index = parseSchedule(lines, index, GroupStore.scheduleStore);
                        continue;
                    }
                    if (section.equals("SLOTS")) {
                        index++;
                        index = parseSlots(lines, index, GroupStore.slotStore);
                        continue;
                    }
                    if (section.equals("SUBJECTLIST")) {
                        index++;
                        index = parseSubjectList(lines, index);
                        continue;
                    }
                }
            }
            index++;
        }
    }

    private static int parseSectionList(ArrayList<String> reader, int index) {
        GroupStore.groupNamesById.clear();
        boolean done = false;
        while (!done && index < reader.size()) {
            String line = reader.get(index);
            if (line != null && !line.equals("")) {
                if (!stripMarker(line).equals("")) {
                    done = true;
                    continue;
                } else {
                    // String.split drops trailing empty strings, so 7@@ yields one field and
                    // counts as having no name.
                    String[] split = line.split("@@");
                    // A line without a name is skipped.
                    if (split.length > 1) {
                        GroupStore.groupNamesById.put(split[0], split[1]);
                    }
                }
            }
            index++;
        }
        return index;
    }

    private static int parseSubjectList(ArrayList<String> reader, int index) {
        GroupStore.groupsByKey.clear();
        boolean done = false;
        while (!done && index < reader.size()) {
            String line = reader.get(index);
            if (line != null && !line.equals("")) {
                if (!stripMarker(line).equals("")) {
                    done = true;
                    continue;
                } else {
                    String[] split = line.split("@@");
                    // A line without a name is skipped.
                    if (split.length > 1) {
                        StringPair pair = new StringPair();
                        pair.first = split[1];
                        if (split.length > 2) {
                            pair.second = split[2];
                        }
                        GroupStore.groupsByKey.put(split[0], pair);
                    }
                }
            }
            index++;
        }
        return index;
    }

    // Returns the section name after the marker prefix, or "" for ordinary lines
    public static String stripMarker(String str) {
        // Null or anything shorter than 12 characters returns an empty name. For example
        // ####----####SLOTS gives SLOTS, while the bare prefix gives an empty name and so counts
        // as an ordinary line.
        if (str != null && str.length() >= 12 && str.substring(0, 12).equals("####----####")) {
            return str.substring(12);
        }
        return "";
    }
}
