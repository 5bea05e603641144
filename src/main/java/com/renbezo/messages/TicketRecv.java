/*
 * Carries one code string under the RECV opcode, filled from the binary buffer or from the code
 * parameter of an HTTP request.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class TicketRecv extends Message implements IHttpRequestMessage {
   public String code;
    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        code = Messages.getString(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.RECV);
        Messages.putString(buffer, code);
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(code);
    }

    @Override
    public void decodeHttpRequest(HttpRequest req) {
        // Only code is set here; the header fields keep whatever values they had.
        code = req.getParameter("code");
    }
}
