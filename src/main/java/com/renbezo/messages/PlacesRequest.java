/*
 * Carries a request naming a requester, a path and paging or file details, encoded field by field
 * into the binary frame and also rendered as JSON. decode, encode and getLength walk the same
 * fields in the same order, and that order is the wire layout. Any field change must therefore
 * touch all three.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesRequest extends Message implements IJsonEncoder {
  public static enum Action {
    List,
    DownloadFile,
    UploadToServer,
    UploadToPeer,
    LinkToPeer,
    DownloadThumb,
    StreamFile,
  }

  public String uuid;
  public String username;
  public String computerName;
  public String signature;
  public String path;
  public long lastUpdate;
  public int firstFile;
  public int maxFiles;
  public String file;
  public int action;
  public String peerUuid;
  public String peerUsername;
  public String peerComputer;
  public int thumbSize;

  @Override
  public void decode(ByteBuffer buffer) {
    // Fields missing at the end of a short buffer come back empty or 0 through the tolerant
    // Messages getters.
    super.decode(buffer);
    uuid = Messages.getString(buffer);
    username = Messages.getString(buffer);
    computerName = Messages.getString(buffer);
    signature = Messages.getString(buffer);
    path = Messages.getString(buffer);
    lastUpdate = Messages.getLong(buffer);
    firstFile = Messages.getInt(buffer);
    maxFiles = Messages.getInt(buffer);
    file = Messages.getString(buffer);
    action = Messages.getInt(buffer);
    peerUuid = Messages.getString(buffer);
    peerUsername = Messages.getString(buffer);
    peerComputer = Messages.getString(buffer);
    thumbSize = Messages.getInt(buffer);
  }

  @Override
  public void encode(ByteBuffer buffer) {
    super.encode(buffer, Messages.Opcode.PLACES_REQUEST);
    Messages.putString(buffer, uuid);
    Messages.putString(buffer, username);
    Messages.putString(buffer, computerName);
    Messages.putString(buffer, signature);
    Messages.putString(buffer, path);
    Messages.putLong(buffer, lastUpdate);
    Messages.putInt(buffer, firstFile);
    Messages.putInt(buffer, maxFiles);
    Messages.putString(buffer, file);
    Messages.putInt(buffer, action);
    Messages.putString(buffer, peerUuid);
    Messages.putString(buffer, peerUsername);
    Messages.putString(buffer, peerComputer);
    Messages.putInt(buffer, thumbSize);
    // Runs last so the length prefix covers every field written above.
    Messages.putLenght(buffer);
  }

  @Override
  public int getLength() {
    // Must match encode exactly, since writeMessage allocates this many bytes. With every string
    // null it is 9*4 + 8 + 4*4 = 60 bytes plus the base length.
    return super.getLength()
      + Messages.getLength(uuid)
      + Messages.getLength(username)
      + Messages.getLength(computerName)
      + Messages.getLength(signature)
      + Messages.getLength(path)
      + Messages.getLength(lastUpdate)
      + Messages.getLength(firstFile)
      + Messages.getLength(maxFiles)
      + Messages.getLength(file)
      + Messages.getLength(action)
      + Messages.getLength(peerUuid)
      + Messages.getLength(peerUsername)
      + Messages.getLength(peerComputer)
      + Messages.getLength(thumbSize)
      ;
  }

  @Override
  public JSONObject encodeJson() {
    // JSONObject.put with a null value drops the key, so null strings are omitted. A JSONException
    // is rethrown as an Error.
    JSONObject json=new JSONObject();
    try{
      json.put("uuid", uuid);
      json.put("username", username);
      json.put("computerName", computerName);
      json.put("signature", signature);
      json.put("path", path);
      json.put("lastUpdate", lastUpdate);
      json.put("firstFile", firstFile);
      json.put("maxFiles", maxFiles);
      json.put("file", file);
      json.put("action", action);
      json.put("peerUuid", peerUuid);
      json.put("peerUsername", peerUsername);
      json.put("peerComputer", peerComputer);
      json.put("thumbSize", thumbSize);
    } catch (JSONException e) {
      throw new Error(e);
    }
    return json;
  }

  @Override public String toString() {
    return encodeJson().toString();
  }
}
