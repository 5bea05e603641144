/*
 * Carries the result of a shortcut request: an int status, the shortcut and a reason string,
 * written after the header in that order. encodeJson gives the same three values under matching
 * keys.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutResponse extends Message implements IJsonEncoder {
    public int status;
    public String shortcut;
    public String reason;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        status = Messages.getInt(buffer);
        shortcut = Messages.getString(buffer);
        reason = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SHORTCUT_RESPONSE);
        // status is written first as an int, so decode must read it before the two strings, or
        // every later field shifts.
        Messages.putInt(buffer, status);
        Messages.putString(buffer, shortcut);
        Messages.putString(buffer, reason);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(status) + Messages.getLength(shortcut) + Messages.getLength(reason);
    }

    @Override
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("shortcut", shortcut);
            json.put("reason", reason);
        } catch (JSONException e) {
            // A JSONException here becomes an Error rather than a partial object.
            throw new Error(e);
        }
        return json;
    }
}
