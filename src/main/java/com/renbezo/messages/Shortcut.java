/*
 * Carries a single shortcut string, filled either from the binary buffer or from the shortcut
 * parameter of an HTTP request.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class Shortcut extends Message implements IHttpRequestMessage {
    public String shortcut;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        shortcut = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SHORTCUT);
        Messages.putString(buffer, shortcut);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(shortcut);
    }

    @Override
    public void decodeHttpRequest(HttpRequest req) {
        // Unlike decode, this sets nothing from the Message header; it copies only the shortcut
        // parameter.
        shortcut = req.getParameter("shortcut");
    }
}
