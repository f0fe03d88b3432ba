/*
 * Sends HTTP requests on worker threads. A multipart POST reports through the abstract callbacks,
 * and a blocking GET fills an HttpResult. Two numbered slots, shared by all instances through
 * static arrays, limit concurrency: a caller claims slot 0 or 1 by atomically setting its busy
 * flag, the slot's thread is recorded in threads, and both are released when the request ends.
 * Slot -1 skips the flags and is not recorded. postMultipart returns at once and its callbacks run
 * on the worker thread, while getSync joins the worker and returns only after it ends.
 */
package com.pelrelio.teacher.http;

import android.util.Log;

import com.pelrelio.teacher.thread.WorkerThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WebConnect {
    private static boolean initialized;
    /**
     * Each flag is claimed with compareAndSet, so one request at a time owns a slot. Any slot
     * other than -1, 0 or 1 makes the array access throw ArrayIndexOutOfBoundsException.
     */
    private static AtomicBoolean[] busyFlags = new AtomicBoolean[2];
    private static WorkerThread[] threads = new WorkerThread[2];
    private static boolean requesting;
    private static boolean paused;

    static {
        busyFlags[0] = new AtomicBoolean(false);
        busyFlags[1] = new AtomicBoolean(false);
        threads[0] = null;
        threads[1] = null;
        requesting = false;
        paused = false;
    }

    /**
     * Called on the caller's thread when the requested slot is already claimed, and followed by
     * onComplete.
     */
    public abstract void onBusy();

    public abstract void onComplete();

    public abstract void onError(String message);

    /**
     * Called on the worker thread for status 400 or above, with the error body's lines without
     * terminators. The list may be empty if the error stream could not be read.
     */
    public abstract void onHttpError(int status, ArrayList<String> lines);

    /**
     * Called on the worker thread for a status below 400, with the body split into lines.
     */
    public abstract void onSuccess(int status, ArrayList<String> lines);

    public static void setInitialized() {
        initialized = true;
    }

    /**
     * Interrupts each live slot thread and forgets it but leaves busyFlags as they are. A slot
     * becomes free again only when its task reaches the finally that clears the flag.
     */
    public static void cancelAll() {
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                try {
                    if (threads[i].isAlive()) {
                        threads[i].interrupt();
                    }
                } catch (Exception e) {
                    Log.d("WebConnect", e.toString());
                }
                threads[i] = null;
            }
        }
    }

    /**
     * Starts the POST and returns at once. With slot -1 no flag is checked, so such posts can run
     * side by side. With slot 0 or 1, a second call while the first is running gets onBusy and
     * then onComplete instead, each with its exceptions swallowed.
     */
    public void postMultipart(String url, final int timeout, final MultipartForm data, int slot) {
        if (slot == -1) {
            executePost(url, timeout, data, slot);
        } else if (busyFlags[slot].compareAndSet(false, true)) {
            executePost(url, timeout, data, slot);
        } else {
            try {
                onBusy();
            } catch (Exception e) {
            }
            try {
                onComplete();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Builds the request task, then records and starts its thread. onComplete runs from the worker
     * after success or failure, or from the outer catch here if the thread could not be created or
     * started.
     */
    private void executePost(final String url, final int timeout, final MultipartForm form, final int slot) {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        requesting = true;
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        try {
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            // The body length is fixed to form.size() before getOutputStream, so
                            // writeTo must write exactly that many bytes or the request fails.
                            connection.setFixedLengthStreamingMode(form.size());
                            connection.setRequestMethod("POST");
                            // The timeout is in seconds: 30 becomes 30000 ms for the connect and
                            // for each read. A value above 2147483 overflows to a negative int,
                            // which makes these setters throw and ends in onError.
                            connection.setConnectTimeout(timeout * 1000);
                            connection.setReadTimeout(timeout * 1000);
                            connection.setRequestProperty("connection", "close");
                            // This boundary comes from getBoundary and must match the one
                            // separating the parts in the buffered body.
                            connection.setRequestProperty("Content-Type",
                                    "multipart/form-data;boundary=" + form.getBoundary());
                            OutputStream outputStream = connection.getOutputStream();
                            if (outputStream != null) {
                                DataOutputStream stream = new DataOutputStream(outputStream);
                                try {
                                    form.writeTo(stream);
                                    // The form is reset right after its bytes are written, which
                                    // releases the buffer, so it cannot be sent again. If writeTo
                                    // throws, the reset is skipped.
                                    form.reset();
                                    stream.flush();
                                    Log.d("WebConnect", "wait response");
                                    int responseCode = connection.getResponseCode();
                                    Log.d("WebConnect", "status " + responseCode);
                                    if (responseCode >= 400) {
                                        ArrayList<String> lines = new ArrayList<>();
                                        try {
                                            // getErrorStream can return null. Building the reader
                                            // then throws, the exception is logged, and
                                            // onHttpError still runs with an empty list.
                                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                                            try {
                                                String line;
                                                while ((line = reader.readLine()) != null) {
                                                    lines.add(line);
                                                }
                                            } finally {
                                                reader.close();
                                            }
                                        } catch (Exception e) {
                                            Log.d("WebConnect", e.toString());
                                        }
                                        onHttpError(responseCode, lines);
                                    } else {
                                        // If reading the success body fails, onSuccess is skipped
                                        // and the outer catch calls onError instead.
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                        try {
                                            ArrayList<String> lines = new ArrayList<>();
                                            String line;
                                            while ((line = reader.readLine()) != null) {
                                                lines.add(line);
                                            }
                                            onSuccess(responseCode, lines);
                                        } finally {
                                            reader.close();
                                        }
                                    }
                                } finally {
                                    stream.close();
                                }
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // Also reached when onSuccess or onHttpError throws, so a callback failure
                        // is reported through onError. A failing onError still reaches onComplete.
                        try {
                            onError(e.toString());
                        } catch (Exception e1) {
                            Log.d("WebConnect", e1.toString());
                        }
                        Log.d("WebConnect", e.toString());
                    }
                    // onComplete runs once per started task, after whichever of onSuccess,
                    // onHttpError or onError ran. The finally releases the slot even if onComplete
                    // throws, clearing the thread reference before the flag.
                    try {
                        onComplete();
                    } catch (Exception e) {
                        Log.d("WebConnect", e.toString());
                    } finally {
                        // Free the slot for the next request
                        if (slot >= 0) {
                            threads[slot] = null;
                            busyFlags[slot].set(false);
                        }
                    }
                }
            };
            // A thread still recorded for the slot is interrupted and replaced before the new one
            // starts.
            if (slot >= 0) {
                if (threads[slot] != null) {
                    try {
                        if (threads[slot].isAlive()) {
                            threads[slot].interrupt();
                        }
                    } catch (Exception e) {
                        Log.d("WebConnect", e.toString());
                    }
                    threads[slot] = null;
                }
                threads[slot] = new WorkerThread(task, url);
                threads[slot].start();
            } else {
                new WorkerThread(task, url).start();
            }
        } catch (Exception e) {
            Log.d("WebConnect", e.toString());
            try {
                onError(e.toString());
            } catch (Exception e1) {
                Log.d("WebConnect", e1.toString());
            }
            try {
                onComplete();
            } catch (Exception e1) {
                Log.d("WebConnect", e1.toString());
            }
        }
    }

    /**
     * Runs a GET and blocks until it ends. It returns true when the worker was joined normally,
     * which says nothing about the HTTP status, so callers check result.statusCode, where -1 means
     * no status was read. errorCode 1 means the slot was busy and nothing was sent. This class
     * sets errorCode but never clears it, so a reused HttpResult keeps older codes.
     */
    public static boolean getSync(String url, int timeout, HttpResult result, int slot) {
        if (slot == -1) {
            return executeGet(url, timeout, result, slot);
        }
        if (busyFlags[slot].compareAndSet(false, true)) {
            return executeGet(url, timeout, result, slot);
        }
        result.errorCode = 1;
        return false;
    }

    // Runs the GET on a worker thread and waits for it to finish
    private static boolean executeGet(final String url, final int timeout, final HttpResult result, int slot) {
        boolean done = false;
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection;
                    try {
                        requesting = true;
                        // If the connection cannot be opened, the task just returns, leaving
                        // statusCode at -1 and body unchanged.
                        connection = (HttpURLConnection) new URL(url).openConnection();
                    } catch (Exception e) {
                        Log.d("WebConnect", e.toString());
                        return;
                    }
                    try {
                        try {
                            connection.setDoInput(true);
                            connection.setDoOutput(false);
                            connection.setUseCaches(false);
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("connection", "close");
                            connection.setConnectTimeout(timeout * 1000);
                            connection.setReadTimeout(timeout * 1000);
                            connection.connect();
                            Log.d("WebConnect", "wait response");
                            // statusCode is stored before the body is read, so a read failure
                            // leaves a real status with a partial body.
                            result.statusCode = connection.getResponseCode();
                            result.body = "";
                            Log.d("WebConnect", "status " + result.statusCode);
                            int status = result.statusCode;
                            BufferedReader reader;
                            if (status >= 400) {
                                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            } else {
                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            }
                            try {
                                String line;
                                // Each line gets a trailing newline, so a two-line reply a, b
                                // becomes a, newline, b, newline.
                                while ((line = reader.readLine()) != null) {
                                    result.body = result.body + line;
                                    result.body = result.body + "\n";
                                }
                            } finally {
                                reader.close();
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        Log.d("WebConnect", e.toString());
                    }
                }
            };
            if (slot >= 0) {
                if (threads[slot] != null) {
                    try {
                        if (threads[slot].isAlive()) {
                            threads[slot].interrupt();
                        }
                    } catch (Exception e) {
                        Log.d("WebConnect", e.toString());
                    }
                    threads[slot] = null;
                }
                threads[slot] = new WorkerThread(task, url);
                try {
                    // Preset so that a worker which never reads a status leaves -1 behind.
                    result.statusCode = -1;
                    threads[slot].start();
                    // join has no time limit of its own; the wait lasts as long as the task, whose
                    // timeouts apply to the connect and to each read separately.
                    threads[slot].join();
                    done = true;
                } catch (Exception e) {
                    // errorCode 2 marks a wait that ended by exception, such as the calling thread
                    // being interrupted during join. done then stays false, and a still-running
                    // worker is interrupted below.
                    result.errorCode = 2;
                    Log.d("WebConnect", e.toString());
                }
                try {
                    if (threads[slot].isAlive()) {
                        threads[slot].interrupt();
                    }
                } catch (Exception e) {
                    result.errorCode = 2;
                    Log.d("WebConnect", e.toString());
                }
                // The slot is released only after the join, whether or not the request succeeded.
                threads[slot] = null;
                busyFlags[slot].set(false);
            } else {
                Thread thread = new WorkerThread(task, url);
                try {
                    result.statusCode = -1;
                    thread.start();
                    thread.join();
                    done = true;
                } catch (Exception e) {
                    result.errorCode = 2;
                    Log.d("WebConnect", e.toString());
                }
                try {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                } catch (Exception e) {
                    result.errorCode = 2;
                    Log.d("WebConnect", e.toString());
                }
            }
            System.gc();
        } catch (Exception e) {
            Log.d("WebConnect", e.toString());
        }
        return done;
    }
}
