package com.pelrelio.teacher.model;

import java.util.ArrayList;

/**
 * A class group in the group list: its name, title and section, where it comes from (kind), who
 * holds it and since when (holder, lastSeen), and its members once fetched.
 */
public class ServerStatus {
    public String name = "";
    public String sectionId = "";
    public String title = "";
    public String holder = "";
    public boolean online = false;
    public int kind = 0;
    public long lastSeen = 0;
    public ArrayList<String> ids = new ArrayList<>();
    public GroupMember[] entries = new GroupMember[0];

    // The member whose device has this serial, or null
    public GroupMember findEntry(String serial) {
        for (GroupMember member : entries) {
            if (member.clientId.equals(serial)) {
                return member;
            }
        }
        return null;
    }
}
