/*
 * Carries no fields beyond the Message header, so its wire form is the header alone and an HTTP
 * request adds nothing to it.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class Show extends Message implements IHttpRequestMessage {
    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.SHOW);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        // The length equals the header's, because encode writes nothing after the header.
        return super.getLength();
    }

    @Override
    public void decodeHttpRequest(HttpRequest req) {
    }
}
