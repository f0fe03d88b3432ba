package com.pelrelio.teacher.model;

/**
 * A student of a group, read from a member line "clientId@@name@@nickname". The socket server
 * and the lists keep its presence, battery and command state.
 */
public class GroupMember {
    public String clientId = "";
    public String name = "";
    public String nickname = "";
    public String sortKey = "";
    public String action = "";
    public String battery = "?";
    public boolean selected = false;
    public boolean checked = false;
    public boolean online = false;
    public boolean active = false;
    public boolean connected = false;
    public boolean charging = false;
    public boolean primaryState = false;
    public boolean secondaryState = false;
    public int type = 0;
    public int status = 0;
    public int count = 0;
    public int command = 0;
}
