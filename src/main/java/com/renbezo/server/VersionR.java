/*
 * Fetches a version string for a client given by uuid and name. Unlike TicketGetR, the status
 * comes from the HTTP response code, and the body is read and parsed as JSON only on 200.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionR extends Request {

	public class VersionResult extends Result {
		public String version;
	}

	public VersionResult execute( String uuid, String name ) {
		VersionResult result = new VersionResult();
		try {

			if ( Utils.isEmpty( uuid ) )
				throw new IllegalArgumentException( "uuid is empty" );

			// name is neither checked nor escaped, so a null name is sent as "null".
			String url = String.format( "%sVersionGet?uuid=%s&name=%s",
			    servlet, uuid, name );
			HttpURLConnection conn = ( HttpURLConnection ) new URL( url )
			    .openConnection();
			conn.setConnectTimeout( requestTimeout );
			conn.setReadTimeout( requestTimeout );

			result.httpCode = conn.getResponseCode();
			result.httpMessage = conn.getResponseMessage();
			// On any other status, version stays null, so callers must check httpCode first.
			if ( result.httpCode == HttpURLConnection.HTTP_OK ) {
				String response = readResponse( conn );

				JSONObject json = new JSONObject( response );
				result.version = json.getString( "version" );
			}

		} catch ( Throwable t ) {

			if ( t.toString().equals(
			    "java.io.IOException: Received authentication challenge is null" ) ) {
				result.httpCode = HttpURLConnection.HTTP_FORBIDDEN;
				result.httpMessage = "Wrong username or password";
			} else {
				result.throwable = t;
			}

		}
		return result;
	}

}
