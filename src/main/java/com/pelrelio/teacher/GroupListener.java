/*
 * GroupSync callbacks: a group key changed, or listening was cancelled.
 */
package com.pelrelio.teacher;

public interface GroupListener {
    void onGroupChanged(String name);
    void onGroupRemoved(String name);
}
