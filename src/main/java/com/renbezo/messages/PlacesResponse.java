/*
 * Carries the reply to a places request: status, reason, action, name lists, path details,
 * per-file lists and a raw byte payload. It travels either as a binary frame through decode and
 * encode, whose shared field order is the wire layout, or as JSON through encodeJson and
 * decodeJson. getLength must sum the same fields because the write buffer is sized from it.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesResponse extends Message implements IJsonEncoder, IJsonDecoder<PlacesResponse> {
  public int status;
  public String reason;
  public int action;
  /**
   * Lists and bytes start empty rather than null because encode and getLength call size() and
   * length on them unconditionally.
   */
  public List<String> places=new ArrayList<String>();
  public List<String> folders=new ArrayList<String>();
  public String requestPath;
  public String requestFile;
  public String shortcutName;
  public long lastUpdate;
  public int lastFile;
  public List<String> files=new ArrayList<String>();
  public List<Long> sizes=new ArrayList<Long>();
  public List<Long> times=new ArrayList<Long>();
  public byte[] bytes = new byte[0];

  @Override
  public void decode(ByteBuffer buffer) {
    // Each list is replaced by a new one. Counts are bounded by checkCount, so a corrupt count
    // throws IllegalArgumentException instead of allocating.
    super.decode(buffer);
    status = Messages.getInt(buffer);
    reason = Messages.getString(buffer);
    action = Messages.getInt(buffer);
    places = Messages.getStrings(buffer);
    folders = Messages.getStrings(buffer);
    requestPath = Messages.getString(buffer);
    requestFile = Messages.getString(buffer);
    shortcutName = Messages.getString(buffer);
    lastUpdate = Messages.getLong(buffer);
    lastFile = Messages.getInt(buffer);
    files = Messages.getStrings(buffer);
    sizes = Messages.getLongs(buffer);
    times = Messages.getLongs(buffer);
    bytes = Messages.getBytes(buffer);
  }

  @Override
  public void encode(ByteBuffer buffer) {
    super.encode(buffer, Messages.Opcode.PLACES_RESPONSE);
    Messages.putInt(buffer, status);
    Messages.putString(buffer, reason);
    Messages.putInt(buffer, action);
    Messages.putStrings(buffer, places);
    Messages.putStrings(buffer, folders);
    Messages.putString(buffer, requestPath);
    Messages.putString(buffer, requestFile);
    Messages.putString(buffer, shortcutName);
    Messages.putLong(buffer, lastUpdate);
    Messages.putInt(buffer, lastFile);
    Messages.putStrings(buffer, files);
    Messages.putLongs(buffer, sizes);
    Messages.putLongs(buffer, times);
    Messages.putBytes(buffer, bytes);

    Messages.putLenght(buffer);
  }

  @Override
  public int getLength() {
    // With defaults and null strings this totals 60 bytes plus the base length. Adding one file
    // name of 5 encoded bytes adds 4+5=9.
    int l = super.getLength();
    l += Messages.getLength(status);
    l += Messages.getLength(reason);
    l += Messages.getLength(action);
    l += Messages.getLengthStrings(places);
    l += Messages.getLengthStrings(folders);
    l += Messages.getLength(requestPath);
    l += Messages.getLength(requestFile);
    l += Messages.getLength(shortcutName);
    l += Messages.getLength(lastUpdate);
    l += Messages.getLength(lastFile);
    l += Messages.getLengthStrings(files);
    l += Messages.getLengthLongs(sizes);
    l += Messages.getLengthLongs(times);
    l += Messages.getLengthBytes(bytes);
    return l;
  }

  @Override
  public JSONObject encodeJson() {
    JSONObject json=new JSONObject();
    try{
      json.put("status", status);
      json.put("reason", reason);
      json.put("action", action);
      json.put("places", new JSONArray(places));
      json.put("folders", new JSONArray(folders));
      json.put("reason", reason);
      json.put("requestPath", requestPath);
      json.put("requestFile", requestFile);
      json.put("shortcutName", shortcutName);
      json.put("lastUpdate", lastUpdate);
      json.put("lastFile", lastFile);
      json.put("files", new JSONArray(files));
      json.put("sizes", new JSONArray(sizes));
      json.put("times", new JSONArray(times));
      // Bytes are boxed so the JSONArray stores them as signed numbers, which
      // Messages.getBytes(JSONArray) narrows back.
      List<Byte> lb=new ArrayList<>(bytes.length);
      for (byte b: bytes) {
        lb.add(b);
      }
      json.put("bytes", new JSONArray(lb));
    } catch (JSONException e) {
      throw new Error(e);
    }
    return json;
  }

  @Override
  public PlacesResponse decodeJson(String jsonStr) {
    try {
      JSONObject json = new JSONObject(jsonStr);
      status = json.getInt("status");
      reason = json.getString("reason");
      action = json.getInt("action");
      places = Messages.getStrings(json.getJSONArray("places"));
      folders = Messages.getStrings(json.getJSONArray("folders"));
      requestPath = json.getString("requestPath");
      requestFile = json.getString("requestFile");
      shortcutName = json.getString("shortcutName");
      lastUpdate = json.getLong("lastUpdate");
      lastFile = json.getInt("lastFile");
      files = Messages.getStrings(json.getJSONArray("files"));
      sizes = Messages.getLongs(json.getJSONArray("sizes"));
      times = Messages.getLongs(json.getJSONArray("times"));
      bytes = Messages.getBytes(json.getJSONArray("bytes"));
      return this;
    } catch (JSONException e) {
      throw new IllegalArgumentException("can't parse jsonStr",e);
    }
  }

  @Override public String toString() {
    return encodeJson().toString();
  }
}
