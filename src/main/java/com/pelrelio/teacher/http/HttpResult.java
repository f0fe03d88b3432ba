/*
 * Mutable record that WebConnect.getSync fills with a GET's status, body text and error code.
 */
package com.pelrelio.teacher.http;

public class HttpResult {
    public String body = "";
    public int errorCode = 0;
    public int statusCode = -1;
}
