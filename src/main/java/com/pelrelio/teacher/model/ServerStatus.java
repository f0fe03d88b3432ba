package com.pelrelio.teacher.model;

import java.util.ArrayList;

/**
 * A class group in the group list: its name and title (host), where it comes from (port), who
 * holds it and since when (password, lastSeen), and its members once fetched.
 */
public class ServerStatus {
    public String name = "";
    public String description = "";
    public String host = "";
    public String password = "";
    public boolean online = false;
    public int port = 0;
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
