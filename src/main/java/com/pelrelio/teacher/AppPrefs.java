/*
 * Keeps the app's settings in one private SharedPreferences file behind a single shared instance,
 * with a get/set pair per key and three lists (recent navigation events, messages, web entries)
 * stored as JSON strings. getInstance must run before any other method, because it calls init,
 * which opens the file. Every call to getInstance rebinds the instance to the caller's context.
 * The lists go through Gson limited to fields marked @Expose, and the message and web lists can
 * also be read or written as one semicolon-joined string. Writes use apply(), so later reads see a
 * new value at once while the disk write happens in the background.
 */
package com.pelrelio.teacher;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppPrefs {
    private Context context;
    /**
     * Shared by all callers; created on the first getInstance call and reused afterwards.
     */
    private static AppPrefs instance;
    private SharedPreferences prefs;

    private AppPrefs() {}

    /**
     * Because each call rebinds the instance, getContext returns the context from the most recent
     * getInstance call, not the first one.
     */
    public static AppPrefs getInstance(Context context) {
        if(instance == null) {
            instance = new AppPrefs();
        }
        instance.init(context);
        return instance;
    }

    /**
     * Sets prefs. Until this runs, every getter and setter would fail on a null prefs, so callers
     * go through getInstance.
     */
    public void init(Context ctxt) {
        context = ctxt;
        prefs=context.getSharedPreferences("filtronegra",
                Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns false when the flag was never written.
     */
    public boolean isAppInitialized() {
        return prefs.getBoolean("appinit", false);
    }

    public void setAppInitialized(boolean found) {
        prefs.edit().putBoolean("appinit", found).apply();
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    /**
     * Stores the name lowercased, so "Ana" is read back as "ana"; a null name throws before
     * anything is written.
     */
    public void setUsername(String username) {
        prefs.edit().putString("username", username.toLowerCase()).apply();
    }

    public String getPincode() {
        return prefs.getString("pincodekey", "");
    }

    public void setPincode(String pincode) {
        prefs.edit().putString("pincodekey", pincode).apply();
    }

    public String getTeacherNumber() {
        return prefs.getString("snumberteacher", "");
    }

    public void setTeacherNumber(String teacherNumber) {
        prefs.edit().putString("snumberteacher", teacherNumber).apply();
    }

    public void setScheduleName(String name) {
        prefs.edit().putString("keyschedulename", name).apply();
    }

    public String getScheduleName() {
        return prefs.getString("keyschedulename", "");
    }

    public String getRequests() {
        return prefs.getString("requestslist", "");
    }

    public void setRequests(String data) {
        prefs.edit().putString("requestslist", data).apply();
    }

    public void setTeacherName(String name) {
        prefs.edit().putString("teachername", name).apply();
    }

    public void setOrderBy(int orderby) {
        prefs.edit().putInt("orderby", orderby).apply();
    }

    /**
     * Defaults to 1 when no order has been saved.
     */
    public int getOrderBy() {
        return prefs.getInt("orderby", 1);
    }

    public void setSubject(String subject) {
        prefs.edit().putString("keysubject", subject).apply();
    }

    /**
     * Returns an empty string when nothing is stored; the public list readers turn that into an
     * empty list.
     */
    private String getLastNavsJson() {
        return prefs.getString("keylastnavs", "");
    }

    private void saveLastNavsJson(String data) {
        prefs.edit().putString("keylastnavs", data).apply();
    }


    private String getMessagesJson() {
        return prefs.getString("keysendmessageslist", "");
    }

    private void saveMessagesJson(String data) {
        prefs.edit().putString("keysendmessageslist", data).apply();
    }

    private String getWebListJson() {
        return prefs.getString("keysendweblist", "");
    }

    private void saveWebListJson(String data) {
        prefs.edit().putString("keysendweblist", data).apply();
    }

    /**
     * Gson returns null for an empty string, and that null is replaced by an empty list. A parse
     * error leaves the list created first, so callers always get a non-null list.
     */
    public ArrayList<NavEvent> getLastNavs() {
        ArrayList<NavEvent> data = new ArrayList<>();
        try {
            // Saving and loading both use the @Expose-only setting, so fields without that
            // annotation are neither written nor restored.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type type = new TypeToken<ArrayList<NavEvent>>(){}.getType();
            data = gson.fromJson(getLastNavsJson(), type);
            if(data ==null) data = new ArrayList<>();
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * If serialization throws, the stored JSON is cleared, so the next getLastNavs returns an
     * empty list rather than old data.
     */
    public void saveLastNavs(ArrayList<NavEvent> data) {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            saveLastNavsJson(gson.toJson(data));
        } catch (Exception e) { saveLastNavsJson(""); }
    }

    public ArrayList<Element> getMessages() {
        ArrayList<Element> data = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type type = new TypeToken<ArrayList<Element>>(){}.getType();
            data = gson.fromJson(getMessagesJson(), type);
            if(data ==null) data = new ArrayList<>();
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Joins the texts with ';', e.g. ["a", "b"] gives "a;b". The separator is added only once the
     * result is non-empty, so ["", "b"] gives "b". The result is in the form saveMessagesFromText
     * reads back.
     */
    public String getMessagesText() {
        ArrayList<Element> messages = getMessages();
        String sSendMessages = "";
        for(Element elm:messages) {
            if(sSendMessages.equals("")) {
                sSendMessages += elm.getText();
            }
            else {
                sSendMessages += ";"+elm.getText();
            }
        }
        return sSendMessages;
    }

    public void saveMessages(ArrayList<Element> data) {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            saveMessagesJson(gson.toJson(data));
        } catch (Exception e) { saveMessagesJson(""); }
    }

    /**
     * Splits on ';' and wraps each piece in a new Element with 0 as its second argument, replacing
     * the whole stored list. String.split drops trailing empty pieces, so "a;b;" stores two
     * entries, while "" stores one entry with empty text.
     */
    public void saveMessagesFromText(String msgtext) {
        String[] messages = msgtext.split(";");
        ArrayList<Element> data = new ArrayList<>();
        for(String message:messages) {
            data.add(new Element(message, 0));
        }
        saveMessages(data);
    }

    /**
     * Same parsing and fallbacks as getMessages, read from the web list key.
     */
    public ArrayList<Element> getWebList() {
        ArrayList<Element> data = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type type = new TypeToken<ArrayList<Element>>(){}.getType();
            data = gson.fromJson(getWebListJson(), type);
            if(data ==null) data = new ArrayList<>();
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Same joining rule as getMessagesText: ["x", "y"] gives "x;y".
     */
    public String getWebListText() {
        ArrayList<Element> webs = getWebList();
        String sSendWeb = "";
        for(Element elm:webs) {
            if(sSendWeb.equals("")) {
                sSendWeb += elm.getText();
            }
            else {
                sSendWeb += ";"+elm.getText();
            }
        }
        return sSendWeb;
    }

    public void saveWebList(ArrayList<Element> data) {
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            saveWebListJson(gson.toJson(data));
        } catch (Exception e) { saveWebListJson(""); }
    }

    /**
     * Same splitting as saveMessagesFromText; the result replaces the stored web list.
     */
    public void saveWebListFromText(String msgtext) {
        String[] messages = msgtext.split(";");
        ArrayList<Element> data = new ArrayList<>();
        for(String message:messages) {
            data.add(new Element(message, 0));
        }
        saveWebList(data);
    }


}
