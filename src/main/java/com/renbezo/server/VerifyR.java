/*
 * Asks the Verify endpoint to check a peer's uuid, user name and ip against a signature, and
 * returns only the HTTP status code and message. All arguments except sig must be non-empty, else
 * an IllegalArgumentException is stored in result.throwable.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class VerifyR extends Request {

	public Result execute( String myUuid, String pUuid, String name, String ip,
	    String sig ) {
		Result result = new Result();
		try {

			if ( Utils.isEmpty( myUuid ) )
				throw new IllegalArgumentException( "Empty myUuid" );

			if ( Utils.isEmpty( pUuid ) )
				throw new IllegalArgumentException( "Empty peerUuid" );

			if ( Utils.isEmpty( name ) )
				throw new IllegalArgumentException( "Empty peerUserName" );

			if ( Utils.isEmpty( ip ) )
				throw new IllegalArgumentException( "Empty peerIp" );

			// Only name is URL-escaped; a null sig is formatted by %s as the text "null".
			String url = String
			    .format( Locale.US,
			        "%sVerify?myuuid=%s&uuid=%s&name=%s&ip=%s&sig=%s", servlet,
			        myUuid, pUuid, Utils.urlEscape( name ), ip, sig );
			HttpURLConnection conn = ( HttpURLConnection ) new URL( url )
			    .openConnection();
			conn.setConnectTimeout( requestTimeout );
			conn.setReadTimeout( requestTimeout );

			result.httpCode = conn.getResponseCode();
			result.httpMessage = conn.getResponseMessage();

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
