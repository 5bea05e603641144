/*
 * Mutable fields that HttpChannel.write(HttpResponse) turns into a header; the defaults describe a
 * 200 reply with an empty body.
 */
package com.renbezo.net;

import java.util.Date;

public class HttpResponse {
    public int status = 200;
    public String reason = "Ok";
    public Date lastModified = null;
    public String contentType = null;
    public String contentDisposition = null;
    public int contentLength = 0;
    public boolean isChunked = false;
    public String location = null;
}
