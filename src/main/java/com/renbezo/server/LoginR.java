/*
 * Logs a user in by proving knowledge of the user key without sending the key itself. execute
 * validates the inputs and uses the current time in milliseconds as a challenge. It sends that
 * challenge with the digest of the challenge plus the key. On HTTP 200 it reads back a single line
 * holding the server's challenge. A 403, whether the server returns it or it comes from the
 * authentication IOException, is reported as wrong credentials.
 */
package com.renbezo.server;

import com.valrador.common.Utils;
import com.valrador.common.Validators;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginR extends Request
{
    public class LoginResult extends Result
    {
        public long   challenge;
    }

    public LoginResult execute(String uuid, String username, String userkey, String googleRegistrationId)
    {
        LoginResult result = new LoginResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            if (!Validators.isNameValid(username))
                throw new IllegalArgumentException("Invalid username: " + username);

            if (Utils.isEmpty(userkey))
                throw new IllegalArgumentException("Empty userkey");

            // The digest covers the decimal digits of the timestamp followed by the key, so
            // challenge 1700 with key "k" hashes "1700k".
            long challenge = System.currentTimeMillis();
            String chkey = Utils.makeEncodedDigest(challenge + userkey);

            String url = String.format("%sLogin?uuid=%s&name=%s&challenge=%s&chkey=%s", servlet, uuid, Utils.urlEscape(username), challenge, chkey);
            // The registration id is added as the grid parameter only when it is non-empty, and it
            // is appended as given.
            if (!Utils.isEmpty(googleRegistrationId)) url = url + "&grid=" + googleRegistrationId;

            HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(requestTimeout);
            conn.setReadTimeout(requestTimeout);

            result.httpCode = conn.getResponseCode();
            result.httpMessage = conn.getResponseMessage();
            if (result.httpCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try
                {
                    // A missing or non-numeric line throws NumberFormatException, which the catch
                    // stores in result.throwable.
                    result.challenge = Long.parseLong(reader.readLine());
                }
                finally
                {
                    reader.close();
                }
            }
            else if (result.httpCode == HttpURLConnection.HTTP_FORBIDDEN) result.httpMessage = "Wrong username or password";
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
