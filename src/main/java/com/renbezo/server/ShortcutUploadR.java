/*
 * Uploads a stream of known length to a shortcut with a POST. execute sets fixed-length streaming,
 * copies the stream into the request body and then reads the status. copy checks that the stream
 * delivers exactly length bytes. The input stream is read to its end but is not closed here, so
 * the caller keeps ownership of it.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShortcutUploadR extends Request
{
    public Result execute(String uuid, String username, String shortcut, String filename, InputStream in, long length)
    {
        Result result = new Result();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("uuid is empty");

            String url = String.format("%sShortcutUpload?uuid=%s&username=%s&shortcut=%s", servlet, uuid, Utils.urlEscape(username), shortcut);

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            conn.setRequestMethod("POST");
            // In fixed-length mode the body is sent without being buffered in memory, and exactly
            // length bytes must be written.
            conn.setFixedLengthStreamingMode(length);
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            OutputStream out = conn.getOutputStream();
            copy(in, out, length);
            out.close();

            // Asked only after the body stream is closed, which completes the request.
            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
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

    /**
     * Reads up to 1,000,000 bytes per chunk and subtracts each chunk from the remaining count.
     * With length 10 and a 12-byte stream the count drops to -2 and an IOException is thrown. With
     * a 7-byte stream, 3 bytes remain at end of stream, which also throws.
     */
    private void copy(InputStream in, OutputStream out, long length) throws IOException
    {
        byte[] bytes = new byte[1000000];
        while(true)
        {
            // A return of -1, or 0, ends the loop through the else branch.
            int l = in.read(bytes);
            if (l > 0)
            {
                out.write(bytes, 0, l);
                if ((length -= l) < 0) throw new IOException("Content lenght too short");
            }
            else
            {
                if (length > 0) throw new IOException("Content lenght too long");
                break;
            }
        }
    }
}
