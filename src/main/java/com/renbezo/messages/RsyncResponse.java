/*
 * Carries a status code and reason; decode, encode and getLength follow the same order, and a null
 * reason encodes as an empty 4-byte string.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class RsyncResponse extends Message {

  public int status;
  public String reason;

  @Override
  public void decode(ByteBuffer buffer) {
    super.decode(buffer);
    status = Messages.getInt(buffer);
    reason = Messages.getString(buffer);
  }

  @Override
  public void encode(ByteBuffer buffer) {
    super.encode(buffer, Messages.Opcode.RSYNC_RESPONSE);
    Messages.putInt(buffer, status);
    Messages.putString(buffer, reason);
    Messages.putLenght(buffer);
  }

  @Override
  public int getLength() {
    return super.getLength()
      + Messages.getLength(status)
      + Messages.getLength(reason)
      ;
  }
}
