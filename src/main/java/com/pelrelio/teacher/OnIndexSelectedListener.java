/*
 * Callback that receives a selected position as an int index.
 */
package com.pelrelio.teacher;

public interface OnIndexSelectedListener {
    public void onIndexSelected(int position);
}
