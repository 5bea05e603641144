/*
 * Sends an echo request to the server and reads back the caller's external address, a fresh
 * challenge and a server key. execute validates its inputs and hashes the supplied challenge with
 * the user key to prove it knows the key. It then sends a GET query on the shared servlet base
 * from Request and, on HTTP 200, parses a three-line plain-text body. Every failure, including a
 * failed validation, is stored in the returned EchoResult instead of being thrown.
 */
package com.renbezo.server;

import com.valrador.common.Utils;
import com.valrador.common.Validators;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EchoR extends Request
{
    /**
     * Filled only when the server answers 200; otherwise the three fields keep their defaults of
     * null and 0.
     */
    public class EchoResult extends Result
    {
        public String externalIp;
        public long   challenge;
        public long   serverKey;

    }

    public EchoResult execute(String uuid, String username, String userkey, long challenge, String computerName, int port, String internalIp)
    {
        EchoResult result = new EchoResult();

        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            if (!Validators.isNameValid(username))
                throw new IllegalArgumentException("Invalid username: " + username);

            if (Utils.isEmpty(userkey))
                throw new IllegalArgumentException("Empty userkey");

            // The key sent is the digest of the challenge digits followed by the user key, so
            // challenge 42 and key "abc" hash the string "42abc"; the user key itself is not part
            // of the URL.
            String challengeKey = Utils.makeEncodedDigest(challenge + userkey);

            String url = String.format("%sEcho?uuid=%s&name=%s&computer=%s&key=%s&port=%s&internalIp=%s", servlet, uuid, Utils.urlEscape(username), Utils.urlEscape(computerName), challengeKey, port, internalIp);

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
                    result.externalIp = reader.readLine();
                    // A missing line makes readLine return null, and Long.parseLong then throws
                    // NumberFormatException, which the catch below stores in result.throwable.
                    result.challenge = Long.parseLong(reader.readLine());
                    result.serverKey = Long.parseLong(reader.readLine());
                }
                finally
                {
                    reader.close();
                }
            }
        }
        catch (Throwable t)
        {
            // This exact IOException text is turned into a 403 with a readable message instead of
            // being reported as an exception.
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
