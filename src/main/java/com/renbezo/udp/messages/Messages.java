/*
 * Maps each wire opcode byte to a message class and provides length-prefixed UTF-8 string helpers
 * and big-endian int and long helpers for the message classes. decodeMessage reads the opcode
 * byte, creates an empty message of the matching class and lets it read the rest; getMessage first
 * flips a buffer that has just been filled. The read helpers return "" or 0 instead of throwing
 * when too few bytes remain.
 */
package com.renbezo.udp.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class Messages {

	/**
	 * Declaration order is the wire format: each constant's ordinal is its opcode byte, so
	 * reordering or inserting constants changes what every byte means.
	 */
	public enum Opcode {
		connect(Connect.class),
		connectAck(ConnectAck.class),
		data(Data.class),
		close(Close.class),
		clientEcho(ClientEcho.class),
		clientFind(ClientFind.class),
		clientHole(ClientHole.class),
		serverEcho(ServerEcho.class),
		dataAck2(DataAck2.class),
		proxy(Proxy.class),
		codec(Codec.class),
		clientEcho2(ClientEcho2.class);

		Class<? extends IMessage> messageClass;

		Opcode(Class<? extends IMessage> messageClass) {
			this.messageClass = messageClass;
		}

		public IMessage newMessage() {
			try {
				// Needs each class to have a no-argument constructor it can call; any failure
				// during construction returns null.
				return messageClass.newInstance();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/** Flip buffer and decode message */
	static public IMessage getMessage(ByteBuffer buffer) {
		buffer.flip();
		return decodeMessage(buffer);
	}

	/** Decode message for buffer */
	static public IMessage decodeMessage(ByteBuffer buffer) {
		byte op = buffer.get();
		// The byte is signed, so values 128 to 255 read as negative and are rejected, along with
		// anything at or beyond the number of constants.
		if(op < 0 || op >= Opcode.values().length)
			throw new IllegalArgumentException("Unknown opcode: "+op);
		Opcode opcode = Opcode.values()[op];

		IMessage msg = opcode.newMessage();
		// Returns null only when construction failed, so callers receive null and no exception.
		if(msg==null)
			return null;

		msg.decode(buffer);
		return msg;
	}

	public static int getLength(int s) {
		// The argument is ignored; every int takes 4 bytes.
		return 4;
	}
	public static int getLength(String s) {
		if(s==null)
			s = "";
		// The length is a 4-byte prefix plus the UTF-8 byte count. For example, "héllo" gives 4 +
		// 6 = 10, and null counts as "", giving 4.
		return 4 + getBytes(s).length;
	}
	public static int getHeaderLength() {
		// The header is the opcode byte plus channelId and sequence, matching Message.encode.
		return 1 + 4 + 4;
	}
	public static int getLength(long id) {
		return 8;
	}

	static public String getString(ByteBuffer buffer) {
		// Fewer than 4 bytes left means no length prefix, which is treated as an empty string.
		// ClientEcho relies on this end-of-buffer result to stop reading peers.
		if(buffer.remaining()<4)
			return "";
		int len = buffer.getInt();
		// A negative or oversized length throws instead of reading past the data.
		if(len<0 || len>buffer.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return newString(bytes);
	}

	static public byte getByte(ByteBuffer buffer) {
		if(buffer.remaining()<1)
			return 0;
		return buffer.get();
	}

	static public int getInt(ByteBuffer buffer) {
		if(buffer.remaining()<4)
			return 0;
		return buffer.getInt();
	}

	static public long getLong(ByteBuffer buffer) {
		if(buffer.remaining()<8)
			return 0;
		return buffer.getLong();
	}

	static public void putString(ByteBuffer buffer, String s) {
		if(s==null)
			s = "";
		byte[] bytes = getBytes(s);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	static public void putInt(ByteBuffer buffer, int i) {
		buffer.putInt(i);
	}

	static public void putLong(ByteBuffer buffer, long l) {
		buffer.putLong(l);
	}

	private static final Charset UTF8 = Charset.forName("utf-8");
	public static byte[] getBytes(String s) {
		ByteBuffer buf = UTF8.encode(s);
		// encode can return a buffer whose backing array is larger than the content, so only limit
		// bytes are copied.
		byte[] arr = new byte[buf.limit()];
		System.arraycopy(buf.array(),0,arr,0,arr.length);
		return arr;
	}

	public static String newString(byte[] bytes) {
		return UTF8.decode(ByteBuffer.wrap(bytes)).toString();
	}
}
