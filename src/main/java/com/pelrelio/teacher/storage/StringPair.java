/*
 * Holds two strings, both starting empty rather than null.
 */
package com.pelrelio.teacher.storage;

public class StringPair {
    public String first;
    public String second;

    public StringPair() {
        first = "";
        second = "";
    }
}
