/*
 * Holds a multipart/form-data request body in an in-memory byte buffer together with its boundary.
 * WebConnect measures the body with size(), streams it with writeTo() and then drops it with
 * reset().
 */
package com.pelrelio.teacher.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class MultipartForm {
    private ByteArrayOutputStream buffer = null;
    private ArrayList<String> parts = new ArrayList<>();
    private boolean bufferMode = true;
    private String boundary = createBoundary();
    private String contentType = "multipart/form-data; boundary=" + boundary;

    /**
     * Returns a constant, so every form and every reset share one boundary.
     */
    private String createBoundary() {
        return "aAB03x";
    }

    /**
     * After this, size() returns 0 and writeTo() writes nothing until a buffer exists again.
     */
    public void reset() {
        if (this.buffer != null) {
            try {
                this.buffer.close();
            } catch (IOException e) {
            }
            this.buffer = null;
            System.gc();
        }
        this.bufferMode = true;
        this.boundary = createBoundary();
        this.contentType = "multipart/form-data; boundary=" + this.boundary;
    }

    public String getBoundary() {
        return this.boundary;
    }

    public int size() {
        if (this.buffer != null) {
            return this.buffer.size();
        }
        return 0;
    }

    public void writeTo(OutputStream out) throws IOException {
        if (this.buffer != null) {
            this.buffer.writeTo(out);
        }
    }

    public MultipartForm() {
        this.buffer = null;
    }
}
