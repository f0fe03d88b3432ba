/*
 * Holds a weekly timetable as seven maps, one per day index 0 to 6, each mapping a period number
 * to its ScheduleEntry, along with a title, term and selected index. Entries arrive as strings
 * through addEntry. save writes them, after the header lines, to a per-suffix file in the app's
 * files directory. getEntries derives the distinct subject and room pairs across all slots.
 */
package com.pelrelio.teacher.storage;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScheduleStore {
    private Context context;
    private String title;
    private String term;
    private int selectedIndex;
    /**
     * Indexed by ScheduleEntry.day; the maps are raw, so reads cast values back to ScheduleEntry.
     */
    private HashMap slots[];
    private String fileSuffix;

    public ScheduleStore(Context context, String suffix) {
        this.context = context;
        title = "";
        term = "";
        selectedIndex = 0;
        fileSuffix = suffix;
        slots = new HashMap[7];
        for(int i=0; i<7; i++) {
            slots[i] = new HashMap<Integer, ScheduleEntry>();
        }
    }

    /**
     * Writes selectedIndex, title and term, in that order (title before term, unlike the calendar
     * file), then one serialized entry per line for days 0 through 6. Within a day, the order
     * follows HashMap iteration, not period number. Failures to open or write are swallowed.
     */
    private void writeFile() {
        File file = new File(context.getFilesDir(), ".schedule" + this.fileSuffix);

        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return;
        }
        BufferedWriter ow = null;
        try {
            ow = new BufferedWriter(new OutputStreamWriter(fs, Charset.forName("UTF-8")));

            try {
                ow.write(this.selectedIndex +"\n");
                ow.write(this.title +"\n");
                ow.write(this.term +"\n");
                for(int i=0;i<7;i++) {
                    HashMap day = slots[i];
                    Iterator it = day.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        ScheduleEntry item = (ScheduleEntry)pair.getValue();
                        ow.write(item.serialize()+"\n");
                    }
                }
            } catch (IOException e) {
            } finally {
                try {
                    ow.close();
                } catch (IOException e) {
                }
            }
        } finally {
            try {
                fs.close();
            } catch (IOException e) {

            }
        }
    }

    public void clearAll() {
        for(int i=0;i<7;i++) {
            slots[i].clear();
        }
    }

    public ArrayList<String> getEntries() {
        ArrayList<String> entries = new ArrayList<String>();

        for(int i=0;i<7;i++) {
            HashMap day = slots[i];
            if(day.isEmpty()) continue;
            Iterator it = day.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ScheduleEntry item = (ScheduleEntry)pair.getValue();

                if(item.subject.equals("")) continue;
                String entryString = item.subject + "@@" + item.room;

                int index = entries.indexOf(entryString);
                if(index >= 0) continue;

                entries.add(entryString);
            }
        }

        return entries;
    }

    public void save() {
        writeFile();
    }

    /**
     * A day outside 0 to 6 throws; a second entry for the same day and period replaces the first.
     */
    public void addEntry(String entryString) {
        ScheduleEntry entry = new ScheduleEntry(entryString);
        HashMap day = slots[entry.day];
        day.put(entry.period, entry);
    }

    public boolean setSelectedIndex(int index) {
        if(this.selectedIndex == index) return false;

        this.selectedIndex = index;
        return true;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    /**
     * Returns true only when the title actually changes; setTerm, by contrast, always assigns.
     */
    public boolean setTitle(String title) {
        if(this.title.equals(title)) return false;

        this.title = title;
        return true;
    }
}
