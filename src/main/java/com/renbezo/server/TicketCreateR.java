/*
 * Creates a ticket from one user to another and returns the name the server assigns to it. execute
 * Base64-encodes the optional text and sends a GET with callback=json. It always parses the body
 * as JSON and takes the outcome from the status field rather than the HTTP code. printBase64Binary
 * uses whichever of three Base64 encoders the running platform provides, looked up through
 * reflection, so none of them is a compile-time dependency.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class TicketCreateR extends Request
{
    /**
     * Tries javax.xml.bind.DatatypeConverter, then java.util.Base64, then android.util.Base64 with
     * flag 0. The first two failures fall through silently, and only the last is rethrown wrapped
     * in a RuntimeException.
     */
    private static String printBase64Binary(byte[] bytes)
    {
        try
        {
            Class<?> datatypeConverter = Class.forName("javax.xml.bind.DatatypeConverter");
            Method m = datatypeConverter.getMethod("printBase64Binary", new Class<?>[]{byte[].class});
            return (String)m.invoke(null, new Object[]{bytes});
        }
        catch (Exception e)
        { }

        try
        {
            Class<?> base64 = Class.forName("java.util.Base64");
            Method m = base64.getMethod("getEncoder");
            Object encoder = m.invoke(null);
            Method m1 = encoder.getClass().getMethod("encodeToString", new Class<?>[]{byte[].class});
            return (String)m1.invoke(encoder, new Object[]{bytes});
        }
        catch (Exception e)
        { }

        try
        {
            Class<?> base64 = Class.forName("android.util.Base64");
            Method m1 = base64.getMethod("encodeToString", new Class<?>[]{byte[].class, int.class});
            return (String)m1.invoke(base64, new Object[]{bytes, 0});
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    public class TicketCreateResult extends Result
    {
        public String name;
    }

    public TicketCreateResult execute(String uuid, String username, String toUsername, String text, boolean sendEmail)
    {
        TicketCreateResult result = new TicketCreateResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            // An empty text leaves out the text parameter altogether. Base64 characters such as
            // '+' are URL-escaped.
            String textParam = Utils.isEmpty(text) ? "" : "&text=" + Utils.urlEscape(printBase64Binary(text.getBytes(Charset.forName("utf-8"))));

            String url = String.format("%sTicketCreate?uuid=%s&username=%s&toUsername=%s&sendEmail=%s%s&callback=json", servlet, uuid, Utils.urlEscape(username), Utils.urlEscape(toUsername), sendEmail, textParam.trim());

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            // The read timeout is twice requestTimeout, which is 6000 ms with the default of 3000.
            conn.setReadTimeout(requestTimeout * 2);

            // The HTTP status is not checked first; on an error status, getInputStream inside
            // readResponse throws IOException, and the catch stores it.
            String response = readResponse(conn);

            JSONObject json = new JSONObject(response);
            // success() depends on the JSON status, not the HTTP code. On success httpMessage is
            // never set and keeps "Not initialized".
            result.httpCode = json.getInt("status");
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                json = json.getJSONObject("content");
                // A missing content object or name field throws JSONException, which ends up in
                // result.throwable.
                result.name = json.getString("name");
            }
            else
            {
                result.httpMessage = json.getString("message");
            }
        }
        catch (Throwable t)
        {
            if (t.toString().equals("java.io.IOException: Received authentication challenge is null"))
            {
                result.httpCode = HttpURLConnection.HTTP_FORBIDDEN;
                result.httpMessage = "Wrong username or password";
            }
            else
                result.throwable = t;
        }
        return result;
    }

}
