/*
 * Asks the server's TicketGet endpoint for a peer's connection details and parses the JSON reply
 * into a TicketGetResult. The reply carries its own status: on 200 its content object fills the
 * result, otherwise its message is kept. No exception leaves execute; every failure ends up in the
 * returned result.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TicketGetR extends Request {

	/**
	 * Peer identity and addresses; they stay null or 0 unless the reply status is 200.
	 */
	public class TicketGetResult extends Result {
		public String uuid;
		public String userName;
		public String computerName;
		public String ip;
		public String internalIp;
		public int port;

		@Override
		public String toString() {
			String myToString = String.format(
					"TicketGetResult u: %s, c: %s, %s, %s, %s, %s", userName,
					computerName, uuid, ip, internalIp, port );
			return String.format( myToString );
		}
	}

	public TicketGetResult execute( String peerUuid, String userName,
	    String computerName ) {
		TicketGetResult result = new TicketGetResult();
		try {

			if ( Utils.isEmpty( peerUuid ) )
				throw new IllegalArgumentException( "uuid is empty" );

			// userName and computerName are escaped; peerUuid goes into the query as given.
			String url = String.format(
			    "%sTicketGet?uuid=%s&username=%s&name=%s&callback=json",
			    servlet, peerUuid, Utils.urlEscape( userName ), Utils.urlEscape( computerName ) );
			HttpURLConnection conn = ( HttpURLConnection ) new URL( url )
			    .openConnection();
			conn.setConnectTimeout( requestTimeout );
			conn.setReadTimeout( requestTimeout );

			String response = readResponse( conn );
			JSONObject json = new JSONObject( response );
			// httpCode is taken from the body's "status" field, not from conn.getResponseCode().
			result.httpCode = json.getInt( "status" );
			if ( result.httpCode == HttpURLConnection.HTTP_OK ) {
				json = json.getJSONObject( "content" );

				result.userName = json.getString( "userName" );
				result.uuid = json.getString( "uuid" );
				result.computerName = json.getString( "computerName" );
				result.ip = json.getString( "ip" );
				result.internalIp = json.getString( "internalIp" );
				result.port = json.getInt( "port" );
			} else {
				result.httpMessage = json.getString( "message" );
			}
		} catch ( Throwable t ) {

			// Only this exact IOException text is mapped to 403 with a fixed message; anything
			// else, such as the empty-uuid check or a missing JSON key, goes to result.throwable.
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
