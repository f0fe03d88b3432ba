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

public class SlotStore {
    private Context context;
    private String filter;
    private int state;
    private String group;
    private ArrayList<String> slots;
    private String fileSuffix;

    public SlotStore(Context context, String suffix) {
        slots = new ArrayList<String>();
        this.context = context;
        filter = "";
        state = 0;
        group = "";
        fileSuffix = suffix;
    }

    private void writeFile() {
        File file = new File(context.getFilesDir(), ".slots" + this.fileSuffix);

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
                // Line order is the file layout: filter, state, group, then one slot per line.
                ow.write(this.filter + "\n");
                ow.write(this.state + "\n");
                ow.write(this.group + "\n");
                for(int i=0;i<slots.size();i++) {
                    ow.write(slots.get(i)+"\n");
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

    public void addSlot(String slot) {
        slots.add(slot);
    }

    public void clearSlots() {
        slots.clear();
    }

    public void save() {
        writeFile();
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
