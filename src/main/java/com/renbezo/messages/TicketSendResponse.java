/*
 * Answers a send with a single code string, carried after the header under the SEND_RESPONSE
 * opcode. encodeJson gives the same value under the key code.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketSendResponse extends Message implements IJsonEncoder {
    public String code;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        code = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SEND_RESPONSE);
        Messages.putString(buffer, code);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(code);
    }

    @Override
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            // A null code leaves the key out, which gives an empty JSON object.
            json.put("code", code);
        } catch (JSONException e) {
            throw new Error(e);
        }
        return json;
    }
}
