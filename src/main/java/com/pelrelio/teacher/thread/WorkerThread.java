package com.pelrelio.teacher.thread;

/**
 * A named thread that runs one request.
 */
public class WorkerThread extends Thread {
    public WorkerThread(Runnable task, String name) {
        super(task, name);
    }
}
