/*
 * Sends a log entry to the server as query parameters built from alternating name and value
 * arguments, and reports only the HTTP status; the body is never read.
 */
package com.renbezo.server;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LogR extends Request
{
    public Result execute(Object ...args)
    {
        Result result = new Result();
        try
        {
            // Arguments come in pairs, so execute("event", "start up") yields
            // "event=start+up&time=<millis>"; an odd count fails here and is returned in
            // result.throwable.
            if ((args.length % 2) != 0) throw new IllegalArgumentException("expecting even number of params");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i += 2)
            {
                sb.append(args[i].toString());
                sb.append('=');
                // Only values are URL-encoded as UTF-8; names are used as their toString text. A
                // null argument throws NullPointerException, which is caught below.
                sb.append(URLEncoder.encode(args[i + 1].toString(), "UTF-8"));
                sb.append('&');
            }
            sb.append("time=");
            sb.append(System.currentTimeMillis());

            String url = String.format("%sLog?%s", servlet, sb.toString());

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
        }
        catch (Throwable t)
        {
            result.throwable = t;
        }

        return result;
    }
}
