/*
 * Shows toasts from any thread by posting them to the main looper, and keeps a counter that enter
 * and leave raise and lower.
 */
package com.pelrelio.teacher.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelrelio.teacher.storage.GroupStore;

/**
 * Toasts from any thread, and the count of broadcast handlers running now.
 */
public class MessageUtil {
    /**
     * Both updates lock the class, so calls on different threads do not lose counts.
     */
    private static int depth = 0;

    public static synchronized void enter() {
        depth++;
    }

    public static synchronized void leave() {
        depth--;
    }

    public static void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GroupStore.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
