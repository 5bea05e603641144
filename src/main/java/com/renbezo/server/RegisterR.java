/*
 * Registers a new user with the server. execute checks the uuid, name, key and email, then sends
 * them with the platform string as GET parameters. On HTTP 200 it reads one text line holding a
 * challenge. No exception text is mapped to a 403 here; every failure is stored in
 * result.throwable.
 */
package com.renbezo.server;

import com.valrador.common.Utils;
import com.valrador.common.Validators;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RegisterR extends Request
{
    public class RegisterResult extends Result
    {
        public long   challenge;
    }

    public RegisterResult execute(String uuid, String username, String userkey, String useremail, String platform)
    {
        RegisterResult result = new RegisterResult();
        try
        {
    		if (Utils.isEmpty(uuid))
    			throw new IllegalArgumentException("Empty uuid");

    		if (!Validators.isNameValid(username))
                throw new IllegalArgumentException("Invalid username: " + username);

    		if (Utils.isEmpty(userkey))
    			throw new IllegalArgumentException("Empty userkey");

    		// The checks run in the order uuid, name, key, email, so input with several problems
    		// reports the first one that fails.
    		if (!Validators.isEmailValid(useremail))
                throw new IllegalArgumentException("Invalid email: " + useremail);

    		String url = String.format("%sRegister?uuid=%s&name=%s&key=%s&email=%s&platform=%s", servlet, uuid, Utils.urlEscape(username), userkey, Utils.urlEscape(useremail), platform);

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
	                // A missing or non-numeric line makes Long.parseLong throw, and the catch
	                // stores that in result.throwable.
	                result.challenge = Long.parseLong(reader.readLine());
	            }
	            finally
	            {
	                reader.close();
	            }
            }
        }
        catch (Throwable t)
        {
            result.throwable = t;
        }
        return result;
    }
}
