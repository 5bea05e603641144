/*
 * Carries a send request: from and to strings, optional text, a send-email flag and a list of
 * paths. It can be built from the wire format or parsed from a JSON string, but it has no JSON
 * encoder.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketSend extends Message implements IJsonDecoder<TicketSend> {
    public String from;
    public String to;
    public String text;
    public boolean sendEmail;
    public List<String> paths;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        from = Messages.getString(buffer);
        to = Messages.getString(buffer);
        text = Messages.getString(buffer);
        // The flag travels as an int, so any non-zero value, 2 as well as 1, decodes as true.
        sendEmail = Messages.getInt(buffer) != 0;
        paths = Messages.getStrings(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SEND);
        Messages.putString(buffer, from);
        Messages.putString(buffer, to);
        Messages.putString(buffer, text);
        Messages.putInt(buffer, sendEmail ? 1 : 0);
        Messages.putStrings(buffer, paths);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(from) + Messages.getLength(to) + Messages.getLength(text) +
                Messages.getLength(sendEmail ? 1 : 0) + Messages.getLengthStrings(paths);
    }

    @Override
    public TicketSend decodeJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            from = json.getString("from");
            to = json.getString("to");
            // sendEmail and text are optional: when a key is absent, the field keeps its previous
            // value, which is false or null on a new object. from, to and paths are required, and
            // a missing one ends in an IllegalArgumentException.
            if (json.has("sendEmail"))
                sendEmail = json.getBoolean("sendEmail");
            if (json.has("text"))
                text = json.getString("text");
            paths = Messages.getStrings(json.getJSONArray("paths"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("can't parse jsonStr", e);
        }
        return this;
    }
}
