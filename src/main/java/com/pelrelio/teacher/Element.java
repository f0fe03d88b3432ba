package com.pelrelio.teacher;

import com.google.gson.annotations.Expose;

/**
 * A text with a state (1 checked), stored as JSON in AppPrefs.
 */
public class Element {
    @Expose
    private String text;
    @Expose
    private int state;

    public Element(String text, int state) {
        this.text = text;
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public int getState() {
        return state;
    }
}
