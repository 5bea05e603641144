/*
 * Frames, sizes and encodes binary messages whose wire form is a 4-byte big-endian total length,
 * then a 4-byte opcode ordinal, then the message's own fields. The message classes here size
 * themselves with the getLength helpers and write their fields with the put helpers. They finish
 * with putLenght, after which writeMessage flips and sends the buffer. On receipt, readMessage (or
 * readIntoBuffer followed by getMessage) consumes the length prefix and the rest of the frame.
 * decodeMessage then maps the opcode to an Opcode constant whose class is instantiated and asked
 * to decode the remaining bytes. HTTP requests take a parallel path where the first word of the
 * path names the opcode.
 */
package com.renbezo.messages;

import com.valrador.common.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Messages encoding an decoding
 */

public class Messages {

  /**
   * Captures the leading run of word characters, and matches() needs the whole path to start with
   * one. For example "PLACES_RESPONSE/x" yields PLACES_RESPONSE, while a path beginning with '/'
   * yields no match.
   */
  public static Pattern CommandPattern = Pattern.compile("^(\\w+).*");

  /**
   * Status values travel as ordinals, so reordering or inserting constants changes what existing
   * codes mean.
   */
  public static enum Status{
      OK, // 0
      CONTINUE,
      END,
      PERMISSION_DENIED_READ,
      PERMISSION_DENIED_WRITE,
      FILE_READ_ERROR,
      FILE_WRITE_ERROR,
      UNEXPECTED_SOCKET_ERROR, // 7
      UNEXPECTED_ERROR,
      SOCKET_CONNECT_ERROR,
      SOCKET_WRITE_ERROR,
      SOCKET_READ_ERROR,
      PAUSED, // 12
      TIMEOUT,
      UNDEFINED,
      PAUSED_APPROVE,
      OK_NO_UPDATE,
      NOT_FOUND,
      ;
    /**
     * Maps a wire code to its constant name; any code outside 0..values().length-1 reports
     * UNDEFINED instead of throwing.
     */
    public static String name(int status) {
      if (status<0 || status>=values().length) {
        return UNDEFINED.name();
      }
      return values()[status].name();
    }

  }

  public static boolean isOk(int status) {
    return status == Status.OK.ordinal();
  }

  public static String toString(int status) {
    if (status >= Status.values().length) {
      return "UNKNOWN_STATUS";
    }
    return Status.values()[status].toString();
  }

  /**
   * The ordinal is the opcode written by putOpcode and read by decodeMessage. Entries with a null
   * class hold their position so later constants keep their numbers, and they decode to null.
   */
  public static enum Opcode {
    ttt1(null),
    FOLDERS_REQUEST(FoldersRequest.class),  // 1
    FOLDERS_RESPONSE(FoldersResponse.class),
    FILES_REQUEST(FilesRequest.class),
    FILES_RESPONSE(FilesResponse.class),
    COPY_REQUEST(CopyRequest.class),
    COPY_RESPONSE(CopyResponse.class), // 6
    FILE_ACK(FileAck.class),
    FILE_CREATE(FileCreate.class),
    FILE_WRITE(FileWrite.class),
    COPY_PAUSE(CopyPause.class),
    ECHO_REQUEST(EchoRequest.class), //11
    ECHO_RESPONSE(EchoResponse.class),
    DISCOVERY(Discovery.class),
    CHAT_LINE(ChatLine.class),
    RSYNC_REQUEST(RsyncRequest.class),
    RSYNC_RESPONSE(RsyncResponse.class), //16
    RSYNC_SYNC(RsyncSync.class),
    RSYNC_CHECKSUMS(RsyncChecksums.class),
    RSYNS_WRITE(RsyncWrite.class),
    ttt7(null),// 20
    ttt8(null),
    SHOW(Show.class),
    SHORTCUT(Shortcut.class),
    SHORTCUT_REQUEST(ShortcutRequest.class),
    SHORTCUT_RESPONSE(ShortcutResponse.class), // 25
    COPY_RESUME(CopyResume.class),
    PLACES_REQUEST(PlacesRequest.class),
    PLACES_RESPONSE(PlacesResponse.class),
    TICKET_REQUEST(TicketRequest.class),
    TICKET_RESPONSE(TicketResponse.class), // 30
    SEND(TicketSend.class),
    SEND_RESPONSE(TicketSendResponse.class),
    RECV(TicketRecv.class),
    ;

    Class<? extends IMessage> messageClass;
    Opcode(Class<? extends IMessage> messageClass) {
      this.messageClass = messageClass;
    }

    /**
     * Reflectively builds an empty message through its no-argument constructor. For entries with
     * no class, or any construction failure, the exception is swallowed and null is returned.
     */
    public IMessage newMessage() {
      try {
        return messageClass.newInstance();
      }
      catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * The frame must begin at offset 0, because putLenght later overwrites this zero placeholder
   * there.
   */
  public static void putOpcode(ByteBuffer buffer, Opcode opcode) {
    putInt(buffer, 0); // message length
    putInt(buffer, opcode.ordinal());
  }

  /**
   * Stores the current position, which is the total encoded size including this 4-byte prefix, at
   * offset 0, then restores the position. It must run after the last field is written; for
   * example, an 8-byte header plus one int gives length 12.
   */
  public static void putLenght(ByteBuffer buffer) {
    int pos=buffer.position();
    buffer.position(0);
    putInt(buffer, pos);
    buffer.position(pos);
  }

  /**
   * Expects a buffer still in write mode, as readIntoBuffer or encode leaves it. After the flip
   * the prefix must equal the limit, so a short or overlong frame is rejected before decoding.
   */
  public static IMessage getMessage(ByteBuffer buffer) {
    buffer.flip();
    int len = buffer.getInt();
    if (len != buffer.limit()) {
      throw new IllegalArgumentException("message length != buffer's limit");
    }
    return decodeMessage(buffer);
  }

  public static IMessage readMessage(ReadableByteChannel channel) throws IOException {
    ByteBuffer lenBuffer = readMessageLength(channel);
    lenBuffer.flip();
    int len = lenBuffer.getInt();
    return readMessage(channel, len);
  }

  private static ByteBuffer readMessageLength(ReadableByteChannel channel) throws IOException {
    ByteBuffer lenBuffer = ByteBuffer.allocate(4);
    readFully(channel, lenBuffer);
    return lenBuffer;
  }

  /**
   * The length already consumed counts its own 4 bytes, so only len-4 remain to be read. Lengths
   * above 1000000, or too small to hold an opcode, are rejected before allocating; for example,
   * len 8 allocates 4 bytes, just the opcode.
   */
  public static IMessage readMessage(ReadableByteChannel channel, int len) throws IOException {
    if (len > 1000000 || len <= 4) {
      throw new IOException("Illegal message length: " + len);
    }

    ByteBuffer msgBuffer = ByteBuffer.allocate(len-4);
    readFully(channel, msgBuffer);
    msgBuffer.flip();
    return decodeMessage(msgBuffer);
  }

  /**
   * Reuses a caller buffer whose capacity must be at least the message length. The prefix stays in
   * the first 4 bytes, the rest is read after it, and setting position 4 skips the prefix before
   * decoding.
   */
  public static IMessage readMessage(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
    int len = readLength(channel, buffer);
    buffer.limit(len);
    readFully(channel, buffer);
    buffer.flip();
    buffer.position(4);
    return decodeMessage(buffer);
  }

  /**
   * Leaves the whole frame, prefix included, in the buffer with position at its end and not
   * flipped, ready for getMessage.
   */
  public static void readIntoBuffer(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
    int len = readLength(channel, buffer);
    buffer.limit(len);
    readFully(channel, buffer);
  }

  /**
   * Reads only the 4-byte prefix; on return the position is 4, so a following read continues right
   * after it.
   */
  private static int readLength(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
    buffer.clear();
    buffer.limit(4);
    readFully(channel, buffer);
    buffer.flip();
    return buffer.getInt();
  }

  /**
   * Loops because one read may deliver only part of the bytes. A result of 0 or -1 is treated as
   * end of stream rather than retried.
   */
  private static void readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      int l = channel.read(buffer);
      if (l <= 0) throw new IOException("End of stream l="+l+" channel="+channel);
    }
  }


  /**
   * Allocates exactly getLength bytes, so encode must write no more than that or the buffer
   * overflows.
   */
  public static void writeMessage(WritableByteChannel channel, IMessage msg) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(msg.getLength());
    msg.encode(buffer);
    writeMessage(channel, buffer);
  }

  /**
   * The buffer must be in write mode with its position at the end of the data, since it is flipped
   * here. A write of zero bytes aborts instead of spinning.
   */
  public static void writeMessage(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
    buffer.flip();
    while (buffer.hasRemaining()) {
      if (channel.write(buffer) <= 0 ) {
        throw new IOException("write <= 0");
      }
    }
  }

  /**
   * The opcode name is case-sensitive. An unmatched or unknown name returns null, while a message
   * supporting neither HTTP nor JSON decoding throws. HTTP decoding wins when a message implements
   * both.
   */
  public static IMessage decodeMessage(HttpRequest request) {
    Opcode opcode=null;
    try {
      Matcher m=CommandPattern.matcher(request.getPath());
      if (m.matches()) {
        opcode = Opcode.valueOf(m.group(1));
      }
    } catch (Exception e) {
    }
    if (opcode==null) return null;

    IMessage msg = opcode.newMessage();
    if (msg instanceof IHttpRequestMessage) {
      ((IHttpRequestMessage)msg).decodeHttpRequest(request);
    } else if (msg instanceof IJsonDecoder) {
      ((IJsonDecoder)msg).decodeJson(request.getContent());
    } else {
      throw new IllegalAccessError("Can't decode http request: "+request.getRequest());
    }
    return msg;
  }

  /**
   * Reads the opcode after the length prefix has been consumed. Returns null for opcodes without a
   * class, leaving the remaining bytes unread.
   */
  static private IMessage decodeMessage(ByteBuffer buffer) {
    int op=buffer.getInt();
    if (op >= Opcode.values().length) {
      throw new IllegalArgumentException("Unknown opcode: " + op);
    }
    Opcode opcode=Opcode.values()[op];
    IMessage msg = opcode.newMessage();
    if (msg==null) return null;
    msg.decode(buffer);
    return msg;
  }

  /**
   * The size helpers mirror the put methods: ints take 4 bytes and longs 8. A string takes a
   * 4-byte count plus its bytes, with null counted as empty, and a list takes a 4-byte count plus
   * each element.
   */
  static public int getLength(int n) {
    return 4; // sizeof(int)
  }
  static public int getLength(String s) {
    if (s==null) s="";
    // Uses the same Utils.getBytes conversion as putString, so the computed size and the written
    // bytes stay in step.
    return 4+Utils.getBytes(s).length; // sizeof(int)+len
  }
  static public int getHeaderLength() {
    return getLength(0) + getLength(0); // message_length + opcod
  }
  static public int getLength(long id) {
    return 8; // sizeof(long)
  }
  static public int getLengthStrings(List<String> s) {
    int l=getLength(s.size());
    for (String p:s) {
      l += getLength(p);
    }
    return l;
  }
  /**
   * Each Long resolves to the long overload at 8 bytes apiece; for example, three values give
   * 4+24=28.
   */
  static public int getLengthLongs(List<Long> s) {
    int l=getLength(s.size());
    for (Long p:s) {
      l += getLength(p);
    }
    return l;
  }
  static public int getLengthBytes(byte[] bytes) {
    return getLength(bytes.length)+bytes.length; // int length + bytes
  }

  //
  // Encoding and decoding functions
  //
  public static String getString(ByteBuffer buffer) {
    // With fewer than 4 bytes left the field is treated as absent and read as empty, so a shorter
    // message leaves its trailing strings blank.
    if (buffer.remaining() < 4) return "";
    byte[] bytes=new byte[checkCount(buffer, buffer.getInt(), 1)];
    buffer.get(bytes);
    return Utils.newString(bytes);
  }
  public static List<String> getStrings(ByteBuffer buffer) {
    // Each string needs at least its 4-byte prefix, hence unit size 4 when bounding the count.
    int n=checkCount(buffer, getInt(buffer), 4);
    List<String> ret=new ArrayList<>();
    for(int i=0;i<n;++i) {
      ret.add(getString(buffer));
    }
    return ret;
  }
  public static List<String> getStrings(JSONArray json) throws JSONException {
    int n=json.length();
    List<String> ret=new ArrayList<>();
    for(int i=0;i<n;++i) {
      ret.add(json.getString(i));
    }
    return ret;
  }
  public static byte[] getBytes(JSONArray json) throws JSONException {
    int n=json.length();
    byte[] ret=new byte[n];
    for(int i=0;i<n;++i) {
      // Keeps the low 8 bits, so the signed values -128..127 produced by encodeJson round-trip; a
      // value of 200 would become -56.
      ret[i]=(byte)json.getInt(i);
    }
    return ret;
  }

  /**
   * Like getString, a missing trailing field reads as 0 rather than throwing.
   */
  public static int getInt(ByteBuffer buffer) {
    if (buffer.remaining() < 4) return 0;
    return buffer.getInt();
  }
  public static long getLong(ByteBuffer buffer) {
    if (buffer.remaining() < 8) return 0;
    return buffer.getLong();
  }
  public static List<Long> getLongs(ByteBuffer buffer) {
    int n=checkCount(buffer, getInt(buffer), 8);
    List<Long> ret=new ArrayList<>();
    for(int i=0;i<n;++i) {
      ret.add(getLong(buffer));
    }
    return ret;
  }
  public static byte[] getBytes(ByteBuffer buffer) {
    int n=checkCount(buffer, getInt(buffer), 1);
    byte[] ret=new byte[n];
    buffer.get(ret);
    return ret;
  }

  /**
   * Rejects negative counts and counts whose elements cannot fit in the remaining bytes. It
   * divides instead of multiplying so the check cannot overflow; for example, 10 bytes left with
   * unit 4 allows at most 2.
   */
  private static int checkCount(ByteBuffer buffer, int n, int unitSize) {
    if (n < 0 || n > buffer.remaining() / unitSize) {
      throw new IllegalArgumentException("Illegal count: " + n);
    }
    return n;
  }

  public static List<Long> getLongs(JSONArray json) throws JSONException {
    int n=json.length();
    List<Long> ret=new ArrayList<>();
    for(int i=0;i<n;++i) {
      ret.add(json.getLong(i));
    }
    return ret;
  }

  /**
   * Null is written as an empty string, so it decodes as "" rather than null.
   */
  public static void putString(ByteBuffer buffer, String s) {
    if (s==null) s="";
    byte[] bytes=Utils.getBytes(s);
    buffer.putInt(bytes.length);
    buffer.put(bytes);
  }
  /**
   * The list itself must be non-null; its size goes first so getStrings knows how many strings
   * follow.
   */
  public static void putStrings(ByteBuffer buffer, List<String> s) {
    putInt(buffer, s.size());
    for (String p:s) {
      putString(buffer, p);
    }
  }

  public static void putInt(ByteBuffer buffer, int value)
  {
    buffer.putInt(value);
  }
  public static void putLong(ByteBuffer buffer, long value)
  {
    buffer.putLong(value);
  }
  public static void putLongs(ByteBuffer buffer, List<Long> s) {
    putInt(buffer, s.size());
    for (Long p:s) {
      putLong(buffer, p);
    }
  }
  public static void putBytes(ByteBuffer buffer, byte[] bytes) {
    putInt(buffer, bytes.length);
    buffer.put(bytes);
  }


}
