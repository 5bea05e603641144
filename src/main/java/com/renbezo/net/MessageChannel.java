/*
 * Reads and writes messages on one byte channel whose protocol is either set by the constructor or
 * detected from the first four bytes of the first read. readMessage fills a four-byte header
 * buffer through readType. A GET or POST verb switches the channel to HTTP and routes the request
 * through an HttpChannel and HttpRequest, while any other four bytes are taken as a TCP length
 * prefix. Once chosen, the type sticks, and a later message in the other format throws. The write
 * methods answer in the detected format, and for HTTP they wrap the reply as JSONP when the last
 * request carried a usable callback parameter.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.messages.HttpRequest;
import com.renbezo.messages.IJsonEncoder;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import org.json.simple.JSONObject;

public class MessageChannel {

	/**
	 * UNKNOWN holds until the first complete header is read; readMessage then moves it to TCP or
	 * HTTP.
	 */
	public static enum Type {
		UNKNOWN, TCP, HTTP
	};

	private Type type = Type.UNKNOWN;
	private ByteChannel byteChannel;
	private HttpChannel httpChannel;
	private HttpRequest httpRequest;
	/**
	 * Holds the first four bytes of each message: an HTTP verb, or a big-endian int length for
	 * TCP. It lives across calls so that a header split over several reads is completed by later
	 * calls.
	 */
	private ByteBuffer typeBuffer = ByteBuffer.allocate(4);
	/**
	 * readType writes this into the header buffer when the HTTP channel still holds data, so
	 * readMessage parses that data as a POST.
	 */
	private final static byte[] postArray = { 'P', 'O', 'S', 'T' };

	/**
	 * Passing HTTP creates the HttpChannel at once; TCP or UNKNOWN leaves it null until
	 * readMessage detects HTTP.
	 */
	public MessageChannel(ByteChannel channel, Type type) {
		this.byteChannel = channel;
		this.type = type;
		if (type == Type.HTTP)
			httpChannel = new HttpChannel(channel);
	}

	/**
	 * Returns null while fewer than four header bytes have arrived. The bytes read so far stay in
	 * the header buffer, and the next call continues filling it. On an UNKNOWN channel, a GET or
	 * POST verb fixes the type to HTTP, and any other bytes fix it to TCP.
	 */
	public IMessage readMessage() throws IOException {
		readType();
		IMessage message = null;
		// readType stops early when the channel yields no bytes, which leaves the buffer only
		// partly filled.
		if (typeBuffer.hasRemaining())
			return null; // need more data
		else if (isHttpGet(typeBuffer)) {
			if (type == Type.UNKNOWN) {
				type = Type.HTTP;
				httpChannel = new HttpChannel(byteChannel);
			} else if (type != Type.HTTP)
				throw new IllegalStateException("Expecting http format");
			httpChannel.readHeader();
			String request = httpChannel.getRequest();
			httpRequest = new HttpRequest(request);
			message = Messages.decodeMessage(httpRequest);
		} else if (isHttpPost(typeBuffer)) {
			if (type == Type.UNKNOWN) {
				type = Type.HTTP;
				httpChannel = new HttpChannel(byteChannel);
			} else if (type != Type.HTTP)
				throw new IllegalStateException("Expecting http format");
			httpChannel.readHeader();
			if (httpChannel.getRequest().startsWith("/upload?")) {
				// upload: the content is not read here
				httpRequest = new HttpRequest(httpChannel.getRequest());
				message = Messages.decodeMessage(httpRequest);
			} else {
				// Every POST other than an upload has its body read here and passed with the
				// request line to HttpRequest.
				httpChannel.readContent();
				httpRequest = new HttpRequest(httpChannel.getRequest(),
						httpChannel.getBuffer());
				message = Messages.decodeMessage(httpRequest);
			}
		} else { // TCP
			if (type == Type.UNKNOWN)
				type = Type.TCP;
			else if (type != Type.TCP)
				throw new IllegalStateException("Expecting tcp format");
			// flip switches the filled buffer to reading, so getInt takes the four bytes as the
			// message length; for example, bytes 00 00 01 00 give 256.
			typeBuffer.flip();
			int msgLength = typeBuffer.getInt();
			message = Messages.readMessage(byteChannel, msgLength);
		}
		return message;
	}

	/**
	 * Uses the format fixed by the last read, so unless the constructor set the type, at least one
	 * readMessage must have detected it first. HTTP replies need a message that can encode itself
	 * as JSON.
	 */
	public void writeMessage(IMessage msg) throws IOException {
		if (type == Type.TCP) {
			Messages.writeMessage(byteChannel, msg);
		} else if (type == Type.HTTP) {
			if (!(msg instanceof IJsonEncoder))
				throw new IllegalStateException(
						"Message doesn't support json " + msg);
			// The callback comes from the request kept by the last readMessage; with no request
			// yet, the plain JSON path is taken.
			String callback = httpRequest == null ? null : httpRequest
					.getParameter("callback");
			// Only a callback made of word characters, dollar signs and dots is echoed into the
			// reply. For example, cb.done gives JSONP, while cb() or an empty value falls back to
			// plain JSON.
			if (Utils.isEmpty(callback) || !callback.matches("[\\w$.]+")) {
				httpChannel.writeJson(((IJsonEncoder) msg).encodeJson()
						.toString());
			} else {
				// The JSONP body wraps the encoded message as content with status 200, giving for
				// example cb({"status":200,"content":...}).
				JSONObject json = new JSONObject();
				json.put("status", 200);
				json.put("content", ((IJsonEncoder) msg).encodeJson());
				String jsonp = callback + "(" + json.toString() + ")";
				httpChannel.writeJsonp(jsonp);
			}
		} else
			throw new IllegalStateException("Channel type is unknown");
	}

	/**
	 * Writes nothing on TCP. On HTTP with a valid callback, the status and reason go inside the
	 * JSONP body as the status and message fields.
	 */
	public void write(int status, String reason) throws IOException {
		if (type == Type.TCP)
			return; // can't send to tcp
		else if (type == Type.HTTP) {
			String callback = httpRequest == null ? null : httpRequest
					.getParameter("callback");
			if (Utils.isEmpty(callback) || !callback.matches("[\\w$.]+")) {
				httpChannel.write(status, reason);
			} else {
				JSONObject json = new JSONObject();
				json.put("status", status);
				json.put("message", reason);
				String jsonp = callback + "(" + json.toString() + ")";
				httpChannel.writeJsonp(jsonp);
			}
		} else
			throw new IllegalStateException("Channel type is unknown");
	}

	/**
	 * With a valid callback, the client gets the target as a redirect field in a JSONP body
	 * instead of through httpChannel.writeRedirect.
	 */
	public void writeRedirect(String location) throws IOException {
		if (type == Type.TCP)
			return; // can't send to tcp
		else if (type == Type.HTTP) {
			String callback = httpRequest == null ? null : httpRequest
					.getParameter("callback");
			if (Utils.isEmpty(callback) || !callback.matches("[\\w$.]+")) {
				httpChannel.writeRedirect(location);
			} else {
				JSONObject json = new JSONObject();
				json.put("redirect", location);
				String jsonp = callback + "(" + json.toString() + ")";
				httpChannel.writeJsonp(jsonp);
			}
		} else
			throw new IllegalStateException("Channel type is unknown");
	}

	public Type type() {
		return type;
	}

	public ByteChannel getByteChannel() {
		return byteChannel;
	}

	public HttpChannel getHttpChannel() {
		return httpChannel;
	}

	/**
	 * Returns the raw channel for TCP and the HttpChannel for HTTP, which serves as a ByteChannel
	 * here; it throws while the type is still unknown.
	 */
	public ByteChannel getChannel() {
		if (type == Type.TCP)
			return byteChannel;
		else if (type == Type.HTTP)
			return httpChannel;
		else
			throw new IllegalStateException("Channel type is unknown");
	}

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	/**
	 * Brings the header buffer to four bytes, returning early when a read gives zero bytes or end
	 * of stream.
	 */
	private void readType() throws IOException {
		if (!typeBuffer.hasRemaining()) // keep the header bytes of a partial read
			typeBuffer.clear();
		// When the HTTP channel holds bytes past the previous request, no socket read is made; the
		// header is set to POST so that readMessage parses the held data.
		if (httpChannel != null && httpChannel.hasMoreData()) {
			typeBuffer.put(postArray, 0, postArray.length);
		} else {
			while (typeBuffer.hasRemaining()) {
				int l = byteChannel.read(typeBuffer);
				if (l <= 0)
					return;
			}
		}
	}

	/**
	 * Compares the first four backing-array bytes with "GET " in either letter case, reading the
	 * array directly without regard to the buffer position.
	 */
	private static boolean isHttpGet(ByteBuffer buffer) {
		byte[] array = buffer.array();
		return (array[3] == ' ' && ((array[0] == 'G' || array[0] == 'g'))
				&& ((array[1] == 'E' || array[1] == 'e')) && ((array[2] == 'T' || array[2] == 't')));
	}

	/**
	 * Matches POST in either letter case, so for example Post also matches; no following space is
	 * checked.
	 */
	private static boolean isHttpPost(ByteBuffer buffer) {
		byte[] array = buffer.array();
		return ((array[0] == 'P' || array[0] == 'p')
				&& (array[1] == 'O' || array[1] == 'o')
				&& (array[2] == 'S' || array[2] == 's') && (array[3] == 'T' || array[3] == 't'));
	}
}
