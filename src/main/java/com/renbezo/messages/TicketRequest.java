/*
 * Carries eight strings: uuid, username, computerName, signature and ticket, then peerUuid,
 * peerUsername and peerComputer. All eight are read, written and measured in one fixed order.
 * encodeJson exposes the same eight under keys named after the fields.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketRequest extends Message implements IJsonEncoder {
    public String uuid;
    public String username;
    public String computerName;
    public String signature;
    public String ticket;
    public String peerUuid;
    public String peerUsername;
    public String peerComputer;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        // The read order must match encode exactly. All eight fields are plain strings, so
        // swapping two reads, such as signature and ticket, raises no error and gives each field
        // the other's value.
        uuid = Messages.getString(buffer);
        username = Messages.getString(buffer);
        computerName = Messages.getString(buffer);
        signature = Messages.getString(buffer);
        ticket = Messages.getString(buffer);
        peerUuid = Messages.getString(buffer);
        peerUsername = Messages.getString(buffer);
        peerComputer = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.TICKET_REQUEST);
        Messages.putString(buffer, uuid);
        Messages.putString(buffer, username);
        Messages.putString(buffer, computerName);
        Messages.putString(buffer, signature);
        Messages.putString(buffer, ticket);
        Messages.putString(buffer, peerUuid);
        Messages.putString(buffer, peerUsername);
        Messages.putString(buffer, peerComputer);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(uuid) + Messages.getLength(username) +
                Messages.getLength(computerName) + Messages.getLength(signature) + Messages.getLength(ticket) +
                Messages.getLength(peerUuid) + Messages.getLength(peerUsername) + Messages.getLength(peerComputer);
    }

    @Override
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("username", username);
            json.put("computerName", computerName);
            json.put("signature", signature);
            json.put("ticket", ticket);
            json.put("peerUuid", peerUuid);
            json.put("peerUsername", peerUsername);
            json.put("peerComputer", peerComputer);
        } catch (JSONException e) {
            // A JSONException from any put is rethrown as an Error.
            throw new Error(e);
        }
        return json;
    }

    /**
     * Every call builds a new JSON object and prints all eight fields, signature and ticket
     * included.
     */
    @Override public String toString() { return encodeJson().toString(); }
}
