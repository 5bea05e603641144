/*
 * Holds the outcome of a server request: the HTTP status and message, or the Throwable that
 * stopped the request. success(), getMessage() and rethrow() all read these fields.
 */
package com.renbezo.server;

import java.io.IOException;

public class Result
{
    public int httpCode;
    public String httpMessage = "Not initialized";
    public Throwable throwable;

    public boolean success()
    {
        return httpCode == 200 && throwable == null;
    }

    public String getMessage()
    {
        return throwable == null ? httpMessage : throwable.toString();
    }

    public void rethrow() throws Throwable
    {
        // With no throwable, code 403 and message "Wrong username or password" throw
        // IOException("403 Wrong username or password").
        throw throwable != null ? throwable : new IOException(httpCode + " " + httpMessage);
    }
}
