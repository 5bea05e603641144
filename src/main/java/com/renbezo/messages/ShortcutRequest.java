/*
 * Carries a uuid, username and shortcut as three strings, kept in the same order in decode, encode
 * and getLength. encodeJson also renders them as a JSON object whose keys are named after the
 * fields.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutRequest extends Message implements IJsonEncoder {
    public String uuid;
    public String username;
    public String shortcut;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        uuid = Messages.getString(buffer);
        username = Messages.getString(buffer);
        shortcut = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SHORTCUT_REQUEST);
        Messages.putString(buffer, uuid);
        Messages.putString(buffer, username);
        Messages.putString(buffer, shortcut);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(uuid) + Messages.getLength(username) + Messages.getLength(shortcut);
    }

    @Override
    public JSONObject encodeJson() {
        // With org.json, putting a null value leaves that key out of the object instead of storing
        // a JSON null.
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("username", username);
            json.put("shortcut", shortcut);
        } catch (JSONException e) {
            // Any JSONException from put is rethrown as an Error, so encodeJson never hands back a
            // partly built object.
            throw new Error(e);
        }
        return json;
    }
}
