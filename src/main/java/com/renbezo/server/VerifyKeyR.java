/*
 * Sends a peer uuid, a numeric challenge and a key to the VerifyKey endpoint and reports only the
 * HTTP status code and message, without reading a body. Both uuids must be non-empty.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class VerifyKeyR extends Request {

	public Result execute( String myUuid, String pUuid, long challenge,
	    String key ) {
		Result result = new Result();
		try {
			
			if ( Utils.isEmpty( myUuid ) )
				throw new IllegalArgumentException( "Empty myUuid" );

			if ( Utils.isEmpty( pUuid ) )
				throw new IllegalArgumentException( "Empty uuid" );

			// challenge is printed in decimal by %s, and key is inserted without escaping.
			String url = String.format(
			    "%sVerifyKey?myuuid=%s&uuid=%s&challenge=%s&key=%s", servlet,
			    myUuid, pUuid, challenge, key );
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
