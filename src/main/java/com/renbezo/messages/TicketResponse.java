/*
 * Carries a ticket response with a status, reason, ticket and list of paths. It has a binary form
 * through decode and encode and a JSON form through encodeJson and decodeJson. Both forms use the
 * same four fields, so a response read from JSON can be re-encoded to the wire format.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketResponse extends Message implements IJsonEncoder, IJsonDecoder<TicketResponse> {
    public int status;
    public String reason;
    public String ticket;
    /**
     * Starts as an empty, non-null list; decode and decodeJson replace this reference rather than
     * adding to the list.
     */
    public List<String> paths = new ArrayList<>();

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        status = Messages.getInt(buffer);
        reason = Messages.getString(buffer);
        ticket = Messages.getString(buffer);
        paths = Messages.getStrings(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.TICKET_RESPONSE);
        Messages.putInt(buffer, status);
        Messages.putString(buffer, reason);
        Messages.putString(buffer, ticket);
        Messages.putStrings(buffer, paths);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(status) + Messages.getLength(reason) + Messages.getLength(ticket) +
                Messages.getLengthStrings(paths);
    }

    @Override
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("reason", reason);
            json.put("ticket", ticket);
            json.put("paths", new JSONArray(paths));
        } catch (JSONException e) {
            throw new Error(e);
        }
        return json;
    }

    @Override
    public TicketResponse decodeJson(String jsonStr) {
        try{
            JSONObject json = new JSONObject(jsonStr);
            // All four keys are required. A missing key or wrong type raises a JSONException,
            // which becomes an IllegalArgumentException, and any fields assigned before the
            // failure keep their new values.
            status = json.getInt("status");
            reason = json.getString("reason");
            ticket = json.getString("ticket");
            paths = Messages.getStrings(json.getJSONArray("paths"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("can't parse jsonStr", e);
        }
        // Returns this so the call can be chained, for example new
        // TicketResponse().decodeJson(text).
        return this;
    }

    @Override public String toString() { return encodeJson().toString(); }

}
