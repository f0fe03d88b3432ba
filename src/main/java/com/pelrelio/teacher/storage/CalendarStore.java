/*
 * Keeps a calendar's settings (selected index, term, owner, title, subtitle) and a duplicate-free
 * list of entry strings in memory. It writes them as UTF-8 lines to a file in the app's private
 * files directory when save is called. Setters and addEntry change only memory; nothing reaches
 * disk until save, which rewrites the whole file. The suffix passed to the constructor picks the
 * file name, so stores with different suffixes write separate files.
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

public class CalendarStore {
    private Context context;
    private String owner;
    /**
     * Kept free of duplicates by addEntry, and written in insertion order after the five header
     * lines.
     */
    private ArrayList<String> entries;
    private int selectedIndex;
    private String title;
    private String subtitle;
    private String term;
    private String fileSuffix;

    public CalendarStore(Context context, String suffix) {
        entries = new ArrayList<String>();
        this.context = context;
        subtitle = "";
        title = "";
        selectedIndex = 0;
        term = "";
        owner = "";
        fileSuffix = suffix;
    }

    /**
     * Overwrites the file with one line each for selectedIndex, term, owner, title and subtitle,
     * in that order, then one line per entry; a value holding a newline would take extra lines and
     * shift that layout. Failures to open or write are swallowed, so the caller cannot tell
     * whether the save succeeded.
     */
    private void writeFile() {
        File file = new File(context.getFilesDir(), ".calendar" + this.fileSuffix);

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
                ow.write(this.term + "\n");
                ow.write(this.owner +"\n");
                ow.write(this.title +"\n");
                ow.write(this.subtitle+"\n");
                for(int i=0;i<entries.size();i++) {
                    ow.write(entries.get(i)+"\n");
                }
            } catch (IOException e) {
            } finally {
                try {
                    // Closing the writer flushes its buffered text into the stream before the file
                    // is closed.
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

    public void addEntry(String entryString) {
        int index = entries.indexOf(entryString);
        if(index >= 0) return;

        entries.add(entryString);
    }

    public void clearEntries() {
        entries.clear();
    }

    public void save() {
        writeFile();
    }

    /**
     * Returns true only when the index actually changes, so callers can skip follow-up work
     * otherwise.
     */
    public boolean setSelectedIndex(int index) {
        if(this.selectedIndex == index) return false;

        this.selectedIndex = index;
        return true;
    }

    public boolean setTerm(String term) {
        if(this.term.equals(term)) return false;

        this.term = term;
        return true;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
