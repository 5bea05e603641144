/*
 * Queries the server for peers that match a search term and turns the JSON reply into a list of
 * Peer objects with no repeated uuid. execute builds the GET URL and reads the whole body through
 * readResponse. It checks the status field inside the JSON, then walks the content array and
 * applies the optional PeerFilter before keeping each peer. The raw body is kept in
 * FindResult.response, and all errors land in the result rather than propagating.
 */
package com.renbezo.server;

import com.valrador.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindR extends Request
{
    /**
     * Called for every entry in the reply, including entries that are later dropped as duplicates;
     * returning false discards the peer.
     */
    public static interface PeerFilter
    {
        boolean match(Peer peer);
    }

    /**
     * Fields absent from a reply entry stay null, and port stays 0.
     */
    public static class Peer extends Result
    {
        public String userName;
        public String computerName;
        public String uuid;
        public String ip;
        public int    port;
        public String email;
    }

    public class FindResult extends Result
    {
        public String      response;
        public List<Peer > peers = new ArrayList<Peer >();
    }

    public FindResult execute(String uuid, String what, PeerFilter filter)
    {
        FindResult result = new FindResult();
        try
        {
            if (Utils.isEmpty(uuid))
                throw new IllegalArgumentException("Empty uuid");

            // The trailing timestamp is a nameless parameter that makes each URL distinct;
            // Locale.US keeps %d in ASCII digits whatever the default locale is.
            String url = String.format(Locale.US, "%sFind?uuid=%s&what=%s&callback=json&%d", servlet, uuid, Utils.urlEscape(what), System.currentTimeMillis());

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
                    String response = result.response = readResponse(conn);
                    JSONObject json = new JSONObject(response);
                    int status = json.getInt("status");
                    // An HTTP 200 can still carry a failure status inside the JSON; throwing here
                    // routes the JSON message into result.throwable through the catch below.
                    if (status != 200)
                    {
                        throw new Throwable(json.getString("message"));
                    }
                    JSONArray content = (JSONArray)json.get("content");
                    Set<String> uuids = new HashSet<String>();
                    for (int i = 0; i < content.length(); ++i)
                    {
                        JSONObject friend = (JSONObject)content.get(i);
                        Peer peer = new Peer();
                        peer.userName = friend.has("userName") ? friend.getString("userName") : null;
                        peer.computerName = friend.has("computerName") ? friend.getString("computerName") : null;
                        peer.uuid = friend.has("uuid") ? friend.getString("uuid") : null;
                        peer.ip = friend.has("ip") ? friend.getString("ip") : null;
                        peer.port = friend.has("listeningPort") ? friend.getInt("listeningPort") : 0;
                        peer.email = friend.has("email") ? friend.getString("email") : null;
                        // The filter runs first, then the uuid decides duplicates: only the first
                        // accepted peer with a given uuid is kept. HashSet accepts null, so at
                        // most one peer without a uuid is kept as well.
                        if ((filter == null || filter.match(peer)) && !uuids.contains(peer.uuid))
                        {
                            uuids.add(peer.uuid);
                            result.peers.add(peer);
                        }
                    }

                }
                finally
                {
                    reader.close();
                }
            }
        }
        catch (Throwable t)
        {
            // Maps this IOException text to a 403 so callers see an authentication failure rather
            // than an exception.
            if (t.toString().equals("java.io.IOException: Received authentication challenge is null"))
            {
                result.httpCode = HttpURLConnection.HTTP_FORBIDDEN;
                result.httpMessage = "User not authenticated";
            }
            else
                result.throwable = t;
        }
        return result;
    }
}
