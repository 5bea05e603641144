/*
 * Carries a request identifying the sender and a place by name and numeric id. It uses a fixed
 * field order shared by decode, encode and getLength, and can also be rendered as JSON.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class RsyncRequest extends Message implements IJsonEncoder {

  public String uuid;
  public String username;
  public String computerName;
  public String signature;
  public long id;
  public String placeName;

  @Override
  public void decode(ByteBuffer buffer) {
    super.decode(buffer);
    uuid = Messages.getString(buffer);
    username = Messages.getString(buffer);
    computerName = Messages.getString(buffer);
    signature = Messages.getString(buffer);
    id = Messages.getLong(buffer);
    placeName = Messages.getString(buffer);
  }

  @Override
  public void encode(ByteBuffer buffer) {
    super.encode(buffer, Messages.Opcode.RSYNC_REQUEST);
    Messages.putString(buffer, uuid);
    Messages.putString(buffer, username);
    Messages.putString(buffer, computerName);
    Messages.putString(buffer, signature);
    Messages.putLong(buffer, id);
    Messages.putString(buffer, placeName);
    Messages.putLenght(buffer);
  }

  @Override
  public int getLength() {
    // With all strings null this is five 4-byte string prefixes plus the 8-byte id: 28 bytes on
    // top of the base length.
    return super.getLength()
      + Messages.getLength(uuid)
      + Messages.getLength(username)
      + Messages.getLength(computerName)
      + Messages.getLength(signature)
      + Messages.getLength(id)
      + Messages.getLength(placeName)
      ;
  }

  @Override
  public JSONObject encodeJson() {
    // Null strings are left out of the JSON because put removes keys whose value is null.
    JSONObject json=new JSONObject();
    try{
      json.put("uuid", uuid);
      json.put("username", username);
      json.put("computerName", computerName);
      json.put("signature", signature);
      json.put("id", id);
      json.put("placeName", placeName);
    } catch (JSONException e) {
      throw new Error(e);
    }
    return json;
  }
}
