/*
 * Keeps the teacher console's shared static state: settings from the default SharedPreferences, a
 * lazily built group list, filter values, the current selection, and helpers that write and read
 * line files in app storage. init must run first, because it stores the application context and
 * creates the stores and maps the other methods use, then calls loadPreferences. getGroups builds
 * the list from the saved group names and the schedule store's entries. syncGroups and updateGroup
 * merge live data into that list. selectGroupAndFetch starts a background GroupFetcher that
 * downloads a group's members, falls back to a cached file, and reports to the activity on its UI
 * thread.
 */
package com.pelrelio.teacher.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.MainActivity2;
import com.pelrelio.teacher.UrlTimeUtils;
import com.pelrelio.teacher.http.HttpResult;
import com.pelrelio.teacher.http.WebConnect;
import com.pelrelio.teacher.model.ConsoleState;
import com.pelrelio.teacher.model.GroupMember;
import com.pelrelio.teacher.model.ServerStatus;
import com.pelrelio.teacher.util.MessageUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class GroupStore {
    /**
     * Shared by the selection methods, cancelFetch and the fetcher's UI callbacks; null when no
     * dialog is shown.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * The running GroupFetcher, or null once cancelFetch runs or the fetch's run ends.
     */
    private static GroupFetcher fetchThread = null;
    /**
     * Built lazily by getGroups and reset to null by clearGroups; selectedIndex and pendingIndex
     * are indices into this list.
     */
    private static ArrayList<ServerStatus> groupList = null;
    public static String lastSyncInfo = "";
    /**
     * Upper-case 32-character MD5 hex of password, set together with it by setPassword.
     */
    private static String passwordHash = "";
    private static String password = "";
    public static HashMap<String, StringPair> groupsByKey;
    public static HashMap<String, String> groupNamesById;
    public static SlotStore slotStore;
    public static ScheduleStore scheduleStore;
    public static CalendarStore calendarStore;
    private static String hostname = "";
    private static String defaultUser = "";
    /**
     * Names split from the comma-separated groups_text preference by saveGroups.
     */
    private static String[] groups;
    public static String sessionName = "";
    private static Context appContext;
    private static ConsoleState filterMode = ConsoleState.Any;
    /**
     * Both selection methods reset filterFrom and filterDay to -1 along with filterMode.
     */
    private static int filterFrom = -1;
    private static int filterTo = -1;
    private static int filterDay = -1;
    private static int groupSource = 0;
    private static int nameMode = 0;
    private static String savedUser = "";
    private static String selectedGroup = "";
    private static boolean showOthers = false;
    private static int language = -1;
    /**
     * Sent as the version parameter of every member request in GroupFetcher.
     */
    private static int version = 1000;
    public static String sessionGroup = "";
    public static double sessionStart = 0.0d;

    public static int getVersion() {
        return version;
    }

    // Returns the (optionally re-hashed) password hash as a 32-byte buffer
    public static byte[] getPasswordBytes(boolean hashed) {
        byte[] bytes = new byte[32];
        String key = passwordHash;
        if (hashed) {
            key = CryptoUtil.md5Hex(key);
        }
        // Each character is narrowed to one byte and positions past the key's length stay zero;
        // after a successful setPassword the unhashed key is 32 hex characters and fills the
        // buffer exactly.
        for (int i = 0; i < key.length(); i++) {
            bytes[i] = (byte) key.charAt(i);
        }
        return bytes;
    }

    /**
     * Hostname and user name fall back to the device model. setPassword and saveGroups run on
     * every load, so the hash and the group array are rebuilt each time, and saveGroups writes
     * groups_text straight back.
     */
    public static void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String model = Build.MODEL;
        hostname = preferences.getString("hostname_text", model);
        defaultUser = preferences.getString("defaultuser_text", model);
        setPassword(preferences.getString("password_group_text", "escudo"));
        saveGroups(preferences.getString("groups_text", ""));
        showOthers = preferences.getBoolean("displayothers", false);
        language = preferences.getInt("pref_lang", -1);
        // Same key as defaultUser but with an empty default, so savedUser is empty when no user
        // was ever stored, while defaultUser falls back to the model.
        savedUser = preferences.getString("defaultuser_text", "");
    }

    public static void clearGroups() {
        groupList = null;
    }

    public static void setFilterMode(ConsoleState state) {
        filterMode = state;
    }

    /**
     * Selects a group without fetching: selectedIndex changes at once, and a spinner that cannot
     * be cancelled, titled with the group's title, is shown when an activity is given. Nothing
     * here dismisses it; dismissProgress does. A negative index or a missing list clears the
     * selection.
     */
    public static void selectGroup(int groupIndex, Activity activity) {
        pendingIndex = groupIndex;
        filterMode = ConsoleState.Any;
        filterFrom = -1;
        filterDay = -1;
        if (groupIndex >= 0 && groupList != null) {
            ServerStatus serverStatus = groupList.get(groupIndex);
            if (activity != null) {
                progressDialog = ProgressDialog.show(activity, "", serverStatus.title, true, false);
            }
            selectedIndex = groupIndex;
            return;
        }
        selectedIndex = -1;
    }

    public static void setFilterDay(int day) {
        filterDay = day;
    }

    /**
     * Writes each line plus a newline, in UTF-8, to a file in the app's private files directory,
     * replacing old content; failures are only logged. readLines reads the same format back.
     */
    public static void saveLines(String fileName, String[] lines) {
        try {
            File file = new File(appContext.getFilesDir(), fileName);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
            try {
                for (String s : lines) {
                    writer.write(s + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.d("CControlProperties", e.toString());
        }
    }

    /**
     * Merges the holder, last-seen time and id list into the group with this name and reports
     * whether anything differed; an unknown name returns false. Ids are compared position by
     * position, so [a,b] against [b,a] counts as a change and the list is replaced by a copy of
     * the incoming one.
     */
    public static boolean updateGroup(String name, String holder, long lastSeen, ArrayList<String> ids) {
        boolean changed = false;
        ServerStatus serverStatus = findGroup(name);
        if (serverStatus != null) {
            if (!serverStatus.holder.equals(holder)) {
                serverStatus.holder = holder;
                changed = true;
            }
            if (serverStatus.lastSeen != lastSeen) {
                serverStatus.lastSeen = lastSeen;
                changed = true;
            }
            if (serverStatus.ids.size() == ids.size()) {
                boolean idsChanged = false;
                for (int i = 0; i < ids.size(); i++) {
                    if (!serverStatus.ids.get(i).equals(ids.get(i))) {
                        idsChanged = true;
                    }
                }
                // Same size and every id equal in place: the list is kept and only holder or time
                // changes are reported.
                if (!idsChanged) {
                    return changed;
                }
            }
            serverStatus.ids.clear();
            serverStatus.ids.addAll(ids);
            changed = true;
        }
        return changed;
    }

    /**
     * An empty string is handled apart because "".split(",") yields one empty element, which would
     * become a group with an empty name; "1A,2B" gives two names. The string is saved as given,
     * and commit writes synchronously.
     */
    public static void saveGroups(String str) {
        if (!str.equals("")) {
            groups = str.split(",");
        } else {
            groups = new String[0];
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putString("groups_text", str);
        edit.commit();
    }

    /**
     * Makes the group list mirror incoming by name: entries whose name is absent are removed,
     * missing ones are appended, and name, kind and title are updated. Holder, last-seen time and
     * ids are copied only when updateMeta is true. Returns true if anything changed; resetting
     * sectionId and online is not counted as a change.
     */
    public static boolean syncGroups(ArrayList<LocalService.GroupInfo> incoming, boolean updateMeta) {
        if (groupList == null) {
            groupList = new ArrayList<>();
        }
        boolean changed = false;
        int i = 0;
        while (i < groupList.size()) {
            ServerStatus serverStatus = groupList.get(i);
            boolean present = false;
            Iterator<LocalService.GroupInfo> it = incoming.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (it.next().name.equals(serverStatus.name)) {
                    present = true;
                    break;
                }
            }
            // i advances only when the entry stays, because remove shifts the next entry into slot
            // i.
            if (!present) {
                groupList.remove(i);
                changed = true;
            } else {
                i++;
            }
        }
        for (LocalService.GroupInfo info : incoming) {
            ServerStatus serverStatus = findGroup(info.name);
            if (serverStatus == null) {
                serverStatus = new ServerStatus();
                groupList.add(serverStatus);
                changed = true;
            }
            if (!serverStatus.name.equals(info.name)) {
                serverStatus.name = info.name;
                changed = true;
            }
            if (serverStatus.kind != info.kind) {
                serverStatus.kind = info.kind;
                changed = true;
            }
            // Every synced group becomes an online entry with no section id, so GroupFetcher
            // requests it by selected group and extra name rather than by section.
            serverStatus.sectionId = "";
            if (!serverStatus.title.equals(info.title)) {
                serverStatus.title = info.title;
                changed = true;
            }
            serverStatus.online = true;
            if (updateMeta) {
                if (!serverStatus.holder.equals(info.holder)) {
                    serverStatus.holder = info.holder;
                    changed = true;
                }
                if (serverStatus.lastSeen != info.lastSeen) {
                    serverStatus.lastSeen = info.lastSeen;
                    changed = true;
                }
                if (!serverStatus.ids.equals(info.ids)) {
                    serverStatus.ids.clear();
                    serverStatus.ids.addAll(info.ids);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public static void setHostname(String hostname) {
        GroupStore.hostname = hostname;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putString("hostname_text", hostname);
        edit.commit();
    }

    public static void setUsername(String username) {
        defaultUser = username;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        edit.putString("defaultuser_text", username);
        edit.commit();
    }

    public static void setFilterFrom(int hour) {
        filterFrom = hour;
    }

    public static void setGroupSource(int source) {
        groupSource = source;
    }

    /**
     * Same as saveLines but with the fixed file name .tlines; loadTLines is its reader.
     */
    public static void saveTLines(ArrayList<String> lines) {
        try {
            File file = new File(appContext.getFilesDir(), ".tlines");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
            try {
                for (String s : lines) {
                    writer.write(s + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.d("CControlProperties", e.toString());
        }
    }

    public static void setFilterTo(int hour) {
        filterTo = hour;
    }

    public static void setNameMode(int mode) {
        nameMode = mode;
    }

    public static void setSelectedGroup(String group) {
        selectedGroup = group;
    }

    /**
     * Unlike selectGroup, this leaves selectedIndex alone; it changes only when GroupFetcher
     * succeeds, and GroupFetcher reads pendingIndex from its own thread. The dialog shown here is
     * closed by the fetcher's UI callbacks or by cancelFetch. A negative index or a missing list
     * clears the selection and starts nothing.
     */
    public static void selectGroupAndFetch(int groupIndex, MainActivity2 activity, String url) {
        pendingIndex = groupIndex;
        filterMode = ConsoleState.Any;
        filterFrom = -1;
        filterDay = -1;
        if (groupIndex >= 0 && groupList != null) {
            progressDialog = ProgressDialog.show(activity, "", groupList.get(groupIndex).title, true, false);
            fetchThread = new GroupFetcher(activity, url);
            fetchThread.start();
            return;
        }
        selectedIndex = -1;
    }

    // Stores the password and its upper-case, zero-padded MD5 hex digest
    public static void setPassword(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(plain.getBytes(Charset.forName("UTF-8")));
            // password is assigned only after MessageDigest.getInstance succeeds, so if MD5 is
            // unavailable both fields keep their old values.
            GroupStore.password = plain;
            passwordHash = new BigInteger(1, digest.digest()).toString(16).toUpperCase();
            // BigInteger drops leading zeros: a digest whose first byte is 0x0A prints as 31 hex
            // digits, and one zero is prepended to restore 32.
            while (passwordHash.length() < 32) {
                passwordHash = "0" + passwordHash;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.d("CControlProperties", e.toString());
        }
    }

    /**
     * Keeps the application context rather than the one passed in, so the static field holds no
     * activity. It then creates the three stores under the name teacher and the empty lookup maps,
     * and last loads the preferences, which need appContext.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        calendarStore = new CalendarStore(context, "teacher");
        scheduleStore = new ScheduleStore(context, "teacher");
        slotStore = new SlotStore(context, "teacher");
        groupNamesById = new HashMap<>();
        groupsByKey = new HashMap<>();
        loadPreferences();
    }

    /**
     * Exceptions from dismiss are ignored, and the reference is always cleared so later calls do
     * nothing.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    /**
     * Acts only while a fetch is registered: it interrupts the thread and drops both references.
     * The fetcher's later callbacks then meet a null dialog, which their try blocks or
     * dismissProgress absorb.
     */
    public static void cancelFetch() {
        if (fetchThread != null) {
            try {
                fetchThread.interrupt();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            progressDialog = null;
            fetchThread = null;
        }
    }

    public static ArrayList<ServerStatus> getGroups() {
        if (groupList == null) {
            ArrayList<String> quickAccess = scheduleStore.getEntries();
            groupList = new ArrayList<>();
            for (int i = 0; i < groups.length; i++) {
                if (!groups[i].equals("TODOS")) {
                    ServerStatus s = new ServerStatus();
                    s.name = groups[i];
                    s.sectionId = "";
                    s.title = groups[i];
                    s.online = true;
                    s.kind = 0;
                    groupList.add(s);
                }
            }
            for (int i = 0; i < quickAccess.size(); i++) {
                String pair = quickAccess.get(i);
                String[] split = pair.split("@@");
                ServerStatus status = new ServerStatus();
                status.sectionId = split[1];
                status.online = false;
                status.kind = 4;
                String groupName = groupNamesById.get(split[1]);
                status.title = groupsByKey.get(split[0]).first + " (" + groupName + ")";
                // Name is built from (at most) the last four characters of the group name
                int len = groupName.length();
                int s = len - 4;
                if (s < 0) {
                    s = 0;
                }
                int c = len - s;
                if (c > 4) {
                    s = c;
                }
                // Example: group name 1BACH with key 12 gives BACH_12, while a short name such as
                // 3A is used whole, giving 3A_12.
                status.name = groupName.substring(s, len) + "_" + split[0];
                groupList.add(status);
            }
        }
        return groupList;
    }

    public static ConsoleState getFilterMode() {
        return filterMode;
    }

    public static Context getAppContext() {
        return appContext.getApplicationContext();
    }

    /**
     * Builds the group list first if needed, then copies only kind, name and title into new
     * GroupInfo objects; holder, time and ids are not passed.
     */
    public static ArrayList<LocalService.GroupInfo> getGroupItems() {
        ArrayList<LocalService.GroupInfo> list = new ArrayList<>();
        if (groupList == null) {
            groupList = getGroups();
        }
        if (groupList != null) {
            for (ServerStatus item : groupList) {
                list.add(new LocalService.GroupInfo(item.kind, item.name, item.title));
            }
        }
        return list;
    }

    public static int getFilterDay() {
        return filterDay;
    }

    /**
     * Returns null for any index outside the list, or before the list exists.
     */
    public static ServerStatus getGroupAt(int index) {
        if (groupList == null || index < 0 || index >= groupList.size()) {
            return null;
        }
        return groupList.get(index);
    }

    /**
     * Linear search by exact name; returns the first match, or null when the list is absent or
     * holds no such name.
     */
    public static ServerStatus findGroup(String name) {
        if (groupList != null) {
            for (ServerStatus status : groupList) {
                if (status.name.equals(name)) {
                    return status;
                }
            }
        }
        return null;
    }

    public static int getGroupCount() {
        return groupList == null ? 0 : groupList.size();
    }

    /**
     * Returns false, leaving lines untouched, when the file is missing. Otherwise it clears lines,
     * appends each line without its terminator and returns true at end of file. Any read error
     * returns false, possibly after some lines were added.
     */
    public static boolean readLines(String fileName, ArrayList<String> lines) {
        try {
            File file = new File(appContext.getFilesDir(), fileName);
            if (!file.exists()) {
                return false;
            }
            lines.clear();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return true;
                    }
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static int getFilterFrom() {
        return filterFrom;
    }

    public static int getGroupSource() {
        return groupSource;
    }

    /**
     * Reads the .tlines file written by saveTLines, with the same return rules as readLines.
     */
    public static boolean loadTLines(ArrayList<String> lines) {
        try {
            File file = new File(appContext.getFilesDir(), ".tlines");
            if (!file.exists()) {
                return false;
            }
            lines.clear();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return true;
                    }
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static int getNameMode() {
        return nameMode;
    }

    public static ServerStatus getSelectedGroup() {
        if (groupList == null || selectedIndex < 0) {
            return null;
        }
        return groupList.get(selectedIndex);
    }

    /**
     * selectedIndex is the group currently shown; pendingIndex is the one being loaded, which
     * GroupFetcher copies into selectedIndex only on success.
     */
    private static int selectedIndex = -1;
    private static int pendingIndex = -1;

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    // Downloads the member list of the pending group, falling back to the local cache
    private static class GroupFetcher extends Thread {
        private MainActivity2 activity;
        private String baseUrl;
        /**
         * Set in run to .extra_ plus the name for online groups, or .base_ plus the sectionId
         * otherwise; used both to save a fresh response and to read the fallback.
         */
        private String cachePath;

        public GroupFetcher(MainActivity2 parent, String url) {
            activity = parent;
            baseUrl = url;
        }

        /**
         * Same parse as parseGroupArray, over lines read back from the cache file.
         */
        private boolean parseGroupLines(ServerStatus status, ArrayList<String> body) {
            try {
                int len = 0;
                for (int i = 1; i < body.size(); i++) {
                    if (!body.get(i).trim().equals("")) {
                        len++;
                    }
                }
                GroupMember[] arr = new GroupMember[len];
                status.entries = arr;
                int idx = 0;
                for (int i = 1; i < body.size(); i++) {
                    String line = body.get(i).trim();
                    if (!line.equals("")) {
                        String[] parts = line.split("@@");
                        arr[idx] = new GroupMember();
                        arr[idx].name = parts[1];
                        arr[idx].sortKey = parts[1];
                        arr[idx].clientId = parts[0];
                        if (parts.length > 2) {
                            arr[idx].nickname = parts[2];
                        }
                        idx++;
                    }
                }
                Arrays.sort(status.entries, new Comparator<GroupMember>() {
                    @Override
                    public int compare(GroupMember lhs, GroupMember rhs) {
                        return lhs.sortKey.toLowerCase().compareTo(rhs.sortKey.toLowerCase());
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private boolean parseGroupArray(ServerStatus status, String[] body) {
            try {
                int len = 0;
                for (int i = 1; i < body.length; i++) {
                    if (!body[i].trim().equals("")) {
                        len++;
                    }
                }
                GroupMember[] arr = new GroupMember[len];
                status.entries = arr;
                int count = 0;
                for (int i = 1; i < body.length; i++) {
                    String line = body[i].trim();
                    if (!line.equals("")) {
                        String[] parts = line.split("@@");
                        arr[count] = new GroupMember();
                        arr[count].name = parts[1];
                        arr[count].sortKey = parts[1];
                        arr[count].clientId = parts[0];
                        if (parts.length > 2) {
                            arr[count].nickname = parts[2];
                        }
                        count++;
                    }
                }
                // Comparing lower-cased keys puts ana before Bruno; a plain compare would put
                // every upper-case initial first.
                Arrays.sort(status.entries, new Comparator<GroupMember>() {
                    @Override
                    public int compare(GroupMember lhs, GroupMember rhs) {
                        return lhs.sortKey.toLowerCase().compareTo(rhs.sortKey.toLowerCase());
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Loads the members of the group at pendingIndex. Online groups are requested by
         * selectedGroup with the group name as extra, others by sectionId. A 2xx reply with a body
         * is parsed and cached, and a 2xx reply with an empty body gives zero members. A non-2xx
         * reply or a failed request parses the cache file instead. On success the status is stored
         * back in the list and becomes the selection.
         */
        @Override
        public void run() {
            try {
                ServerStatus status = groupList.get(GroupStore.pendingIndex);
                final String name = status.name;
                String url = baseUrl + "/mcservice/mcgroups2.php?group=" + URLEncoder.encode(status.sectionId, "UTF-8") + "&version=" + version;
                if (status.online) {
                    url = baseUrl + "/mcservice/mcgroups2.php?group=" + URLEncoder.encode(selectedGroup, "UTF-8") + "&extra=" + URLEncoder.encode(status.name, "UTF-8") + "&version=" + version;
                    cachePath = ".extra_" + status.name;
                } else {
                    cachePath = ".base_" + status.sectionId;
                }
                boolean success = false;
                HttpResult result = new HttpResult();
                try {
                    if (WebConnect.getSync(url, 10, result, UrlTimeUtils.noSlot)) {
                        if (result.statusCode >= 200 && result.statusCode < 300) {
                            result.body = result.body.trim();
                            if (!result.body.equals("")) {
                                // Splits on runs of CR and LF, so blank lines and Windows line
                                // ends collapse before parsing and caching; the first line is
                                // still skipped by the parser.
                                String[] lines = result.body.split("[\\r\\n]+");
                                success = parseGroupArray(status, lines);
                                if (success) {
                                    GroupStore.saveLines(cachePath, lines);
                                }
                            } else {
                                // An empty 2xx body counts as a group with no members; nothing is
                                // cached, so any older cache file stays.
                                status.entries = new GroupMember[0];
                                success = true;
                            }
                        } else {
                            // The server answered with a non-2xx status, so the last cached copy
                            // for this group is used.
                            ArrayList<String> cached = new ArrayList<String>();
                            if (GroupStore.readLines(cachePath, cached)) {
                                success = parseGroupLines(status, cached);
                            }
                        }
                    } else {
                        ArrayList<String> cached = new ArrayList<String>();
                        if (GroupStore.readLines(cachePath, cached)) {
                            success = parseGroupArray(status, cached.toArray(new String[0]));
                        }
                    }
                } finally {
                    // Runs however the inner block ends. On failure it shows the no-internet
                    // message through LocalService when an instance exists, and reports an empty
                    // name to the activity.
                    if (!success) {
                        LocalService service = LocalService.getInstance();
                        if (service != null) {
                            MessageUtil.showMessage(service.getString("nointernetmsg"));
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.onGroupLoaded("");
                                    progressDialog.dismiss();
                                } catch (Exception e2) {
                                }
                                progressDialog = null;
                            }
                        });
                    } else {
                        // Stored before the UI callback is posted, so getSelectedGroup already
                        // returns the loaded entries when onGroupLoaded runs.
                        groupList.set(pendingIndex, status);
                        selectedIndex = pendingIndex;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.onGroupLoaded(name);
                                    progressDialog.dismiss();
                                } catch (Exception e2) {
                                }
                                progressDialog = null;
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Errors outside the inner block, such as an out-of-range pendingIndex or an
                // encoding failure, also report an empty name and close the dialog.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onGroupLoaded("");
                        dismissProgress();
                    }
                });
            }
            // Cleared so that cancelFetch no longer treats this thread as running.
            fetchThread = null;
        }
    }
}
