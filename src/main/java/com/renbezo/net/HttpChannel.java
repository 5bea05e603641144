/*
 * Wraps a ByteChannel so that binary data travels inside minimal HTTP/1.1 requests and replies.
 * readState moves from ReadHeader to ContentData or ChunkData while a request body is read, then
 * to WriteHeader, then to WriteData while the reply body goes out, and back to ReadHeader. read
 * parses the next request header on demand and hands out only body bytes, bounded by
 * Content-Length or the current chunk. write then sends a header sized to the first buffer it is
 * given, followed by that many bytes. Other methods send header-only, redirect and JSON replies,
 * parse one multipart file upload, and put a POST header in front of an encoded message.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.messages.IMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Basic http implementation */
public class HttpChannel implements ByteChannel {

    public static enum ReadState {ReadHeader, ContentData, ChunkData, WriteHeader, WriteData};
    public static String CRLF = "\r\n";
    public static byte CR = '\r';
    public static Charset utf8 = Charset.forName("utf-8");

    /**
     * These patterns are matched against headerParams, which readHeader lowercases, so the header
     * names are written in lowercase.
     */
    private static Pattern contentLengthPattern = Pattern.compile("^content-length: (\\d+)$", Pattern.MULTILINE);
    private static Pattern contentTypePattern = Pattern.compile("^content-type: (.+)$", Pattern.MULTILINE);
    /**
     * This is applied to the lowercased content-type value, so the boundary it captures is
     * lowercase too.
     */
    private static Pattern multipartBoundaryPattern = Pattern.compile("^multipart/form-data; boundary=(.*)$");
    /**
     * This is applied to raw part header lines, so it ignores case itself; the lazy group stops at
     * the first closing quote.
     */
    private static Pattern fileNamePattern = Pattern.compile("^Content-Disposition: form-data;.*?filename=\"(.+?)\"", Pattern.CASE_INSENSITIVE);

    private ByteChannel channel;
    /**
     * In readHeader this holds the whole request header, so a header must fit in 10000 bytes;
     * lineBuffer bounds each line in readToCRLF the same way.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(10000);
    private ByteBuffer lineBuffer = ByteBuffer.allocate(10000);
    private ReadState readState = ReadState.ReadHeader;

    private String request;
    private String headerParams;

    private boolean isChunked;
    /**
     * Body bytes still unread; readFilePartHeader also subtracts the part header lines from this
     * count.
     */
    private int contentLength;
    private int chunkLength;
    private int contentToWrite;
    private String multipartBoundary;

    public HttpChannel(ByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int dstLimit = dst.limit();
        int l, dstLength = dst.remaining(), contentToRead, chunkToRead, dstPosition = dst.position();
        // The loop stops when dst is full or the body is done. From ReadHeader it first consumes
        // the header, so a request with no body returns 0.
        while (dstLength > 0 && readState != ReadState.WriteHeader) {
            switch (readState) {
                case ReadHeader: readHeader(); break;
                case ContentData:
                    contentToRead = Math.min(contentLength, dstLength);
                    // Narrowing dst keeps the read from running past the body into the next
                    // request, and the limit is restored at the end. With 25000 body bytes left
                    // and 10000 free, at most 10000 bytes are read.
                    dst.limit(dst.position() + contentToRead);
                    l = channel.read(dst);
                    if (l <= 0) throw new IOException("End of stream " + l);
                    contentLength -= l;
                    dstLength -= l;
                    if (contentLength == 0)
                        readState = ReadState.WriteHeader;
                    break;
                case ChunkData:
                    chunkToRead = Math.min(chunkLength, dstLength);
                    // The same narrowing is applied to a chunk, so the CRLF and size line after it
                    // stay in the channel for readChunkHeader.
                    dst.limit(dst.position() + chunkToRead);
                    l = channel.read(dst);
                    if (l <= 0) throw new IOException("End of stream " + l);
                    chunkLength -= l;
                    dstLength -= l;
                    if (chunkLength == 0)
                        readChunkHeader(false);
                    break;
            }
        }
        dst.limit(dstLimit);
        return dst.position() - dstPosition;
    }

    /**
     * In ReadHeader this writes nothing, so the request must be fully read first. In WriteHeader
     * it sends a header whose Content-Length is src.remaining(), for example 3000, and then writes
     * until those 3000 bytes are out. The state then returns to ReadHeader, and any further bytes
     * in src are left unsent.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        HttpResponse response;
        int srcLimit = src.limit();
        int l, dataToWrite;
        int srcLength = src.remaining();
        int srcPosition = src.position();
        while (srcLength > 0 && readState != ReadState.ReadHeader) {
            switch (readState) {
                case WriteHeader:
                    response = new HttpResponse();
                    response.contentLength = srcLength;
                    response.contentType = "Application/Octet-Stream";
                    write(response);
                    break;
                case WriteData:
                    // channel.write may take fewer bytes than offered, so the loop repeats until
                    // contentToWrite reaches 0.
                    dataToWrite = Math.min(contentToWrite, src.remaining());
                    src.limit(src.position() + dataToWrite);
                    l = channel.write(src);
                    contentToWrite -= l;
                    srcLength -= l;
                    if (contentToWrite == 0)
                        readState = ReadState.ReadHeader;
                    break;
            }
        }
        src.limit(srcLimit);
        return src.position() - srcPosition;
    }

    public void write(int status, String reason) throws IOException {
        HttpResponse response = new HttpResponse();
        response.status = status;
        response.reason = reason;
        write(response);
    }

    public void writeRedirect(String location) throws IOException {
        HttpResponse response = new HttpResponse();
        response.status = 302;
        response.location = location;
        write(response);
    }

    /**
     * Only the header is sent here. For a positive contentLength, the caller then streams exactly
     * that many bytes through write(ByteBuffer), which is in WriteData by then.
     */
    public void write(int contentLength, Date lastModified, String contentType, String contentDisposition) throws IOException {
        HttpResponse response = new HttpResponse();
        response.contentLength = contentLength;
        response.lastModified = lastModified;
        response.contentType = contentType;
        response.contentDisposition = contentDisposition;
        write(response);
    }

    public void write(HttpResponse response) throws IOException {
        ByteBuffer responseBuffer;
        StringBuilder responseHeader = new StringBuilder();

        responseHeader.append(String.format("HTTP/1.1 %d %s\r\n", response.status, response.reason));
        responseHeader.append("Server: RenbeZo\r\n");
        responseHeader.append("Connection: Keep-Alive\r\n");
        responseHeader.append("Content-Transfer-Encoding: Binary\r\n");
        if (response.contentType != null) responseHeader.append(String.format("Content-Type: %s\r\n", response.contentType));
        if (response.contentDisposition != null) responseHeader.append(String.format("Content-Disposition: %s\r\n", response.contentDisposition));
        if (response.lastModified != null) responseHeader.append(String.format("Last-Modified: %s\r\n", response.lastModified.toString()));
        if (response.location != null) responseHeader.append(String.format("Location: %s\r\n", response.location));
        if (!response.isChunked)
            responseHeader.append(String.format("Content-Length: %d\r\n", response.contentLength));
        responseHeader.append(CRLF);

        responseBuffer = ByteBuffer.wrap(responseHeader.toString().getBytes(utf8));
        while (responseBuffer.hasRemaining()) {
            channel.write(responseBuffer);
        }
        contentToWrite = response.contentLength;
        // With no body to send, the channel goes back to reading the next request; otherwise it
        // goes to WriteData with contentToWrite bytes pending.
        readState = response.contentLength <= 0 && !response.isChunked ? 
                ReadState.ReadHeader :
                ReadState.WriteData;
    }

    public void writeJson(String json) throws IOException {
        ByteBuffer responseBuffer;
        StringBuilder responseHeader = new StringBuilder();
        responseHeader.append("HTTP/1.1 200 OK\r\n");
        responseHeader.append("Server: RenbeZo\r\n");
        responseHeader.append("Connection: Keep-Alive\r\n");
        responseHeader.append("Content-Type: application/json\r\n");
        // The length counts UTF-8 bytes rather than chars: "é" adds 2 here but 1 to json.length().
        responseHeader.append(String.format("Content-Length: %d\r\n", json.getBytes(utf8).length));
        responseHeader.append(CRLF);
        responseHeader.append(json);

        responseBuffer = ByteBuffer.wrap(responseHeader.toString().getBytes(utf8));
        while (responseBuffer.hasRemaining()) {
            channel.write(responseBuffer);
        }
        // Header and body go out in one buffer, so the reply is complete and the next request can
        // be read.
        readState = ReadState.ReadHeader;
    }

    public void writeJsonp(String jsonp) throws IOException {
        ByteBuffer responseBuffer;
        StringBuilder responseHeader = new StringBuilder();
        responseHeader.append("HTTP/1.1 200 OK\r\n");
        responseHeader.append("Server: RenbeZo\r\n");
        responseHeader.append("Connection: Keep-Alive\r\n");
        responseHeader.append("Content-Type: application/javascript\r\n");
        responseHeader.append(String.format("Content-Length: %d\r\n", jsonp.getBytes(utf8).length));
        responseHeader.append(CRLF);
        responseHeader.append(jsonp);

        responseBuffer = ByteBuffer.wrap(responseHeader.toString().getBytes(utf8));
        while (responseBuffer.hasRemaining()) {
            channel.write(responseBuffer);
        }
        readState = ReadState.ReadHeader;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    public boolean hasMoreData() {
        return readState == ReadState.ContentData || readState == ReadState.ChunkData;
    }

    /**
     * This requires the ReadHeader state. It reads one byte per call, so nothing past the blank
     * line is taken and the body stays in the channel for read.
     */
    public void readHeader() throws IOException {
        if (readState != ReadState.ReadHeader) throw new IllegalStateException("Channel state is " + readState);
        buffer.clear();
        int state = 0;
        // The states are: 0 inside a line, 1 after CR, 2 after CRLF, 3 after CRLF CR, 4 at
        // CRLFCRLF. "x\r\n\r\n" steps through 0, 1, 2, 3, 4. A bare LF resets to 0, so only
        // CRLFCRLF ends the header.
        final int[] crNextState = new int[] {1, 1, 3, 1};
        final int[] lfNextState = new int[] {0, 2, 0, 4};
        while (state != 4) {
            buffer.limit(buffer.position() + 1);
            int len = channel.read(buffer);
            if (len < 1) throw new IOException("End of stream " + len);
            switch (buffer.array()[buffer.position() - 1]) {
                case '\r':
                    state = crNextState[state];
                    break;
                case '\n':
                    state = lfNextState[state];
                    break;
                default:
                    state = 0;
            }
        }
        String header = new String(buffer.array(), 0, buffer.position());
        int firstLine = header.indexOf(CRLF);
        request = header.substring(0, firstLine);
        headerParams = header.substring(firstLine + CRLF.length()).toLowerCase();
        // This is a substring test, so any header ending in "coding: chunked", such as
        // transfer-encoding, selects chunked reading.
        isChunked = headerParams.contains("coding: chunked");
        contentLength = 0;
        chunkLength = 0;
        if (isChunked) {
            readChunkHeader(true);
        } else {
            Matcher matcher = contentLengthPattern.matcher(headerParams);
            if (matcher.find())
                contentLength = Integer.valueOf(matcher.group(1));
            readState = contentLength > 0 ? ReadState.ContentData : ReadState.WriteHeader;
        }
    }

    /**
     * At most one buffer of body, up to 10000 bytes, is read into the shared buffer and flipped
     * for getBuffer. The rest of a longer body stays unread.
     */
    public void readContent() throws IOException {
        buffer.clear();
        read(buffer);
        buffer.flip();
    }


    /**
     * A call that is not for the first chunk first consumes the CRLF that ends the previous
     * chunk's data. The size line is hex, so "1a" means 26 bytes. Size 0 marks the last chunk; the
     * line after it is consumed before the switch to WriteHeader.
     */
    private void readChunkHeader(boolean isFirstChunk) throws IOException {
        String chunkHeader;
        if (!isFirstChunk) readToCRLF();
        chunkHeader = readToCRLF();
        chunkLength = chunkHeader.equals("") ? -1 : Integer.valueOf(chunkHeader, 16);
        if (chunkLength == 0) {
            readToCRLF();
            readState = ReadState.WriteHeader;
        } else {
            readState = ReadState.ChunkData;
        }
    }

    /**
     * Bytes are read one at a time up to a CR, then one more byte is read as the LF. The text is
     * returned without those two bytes and decoded with the platform default charset.
     */
    private String readToCRLF() throws IOException {
        lineBuffer.clear();
        do {
            lineBuffer.limit(lineBuffer.position() + 1);
            int len = channel.read(lineBuffer);
            if (len < 1) throw new IOException("End of stream " + len);
        } while (lineBuffer.array()[lineBuffer.position() - 1] != CR);
        lineBuffer.limit(lineBuffer.position() + 1);
        channel.read(lineBuffer);
        return new String(lineBuffer.array(), 0, lineBuffer.position() - 2); // omit reading \r\n but returns only remiander
    }

    public String getRequest() {
        // This returns the text between the first '/' and the last space: "GET /files/a.txt
        // HTTP/1.1" gives "/files/a.txt".
        return request.substring(request.indexOf('/'), request.lastIndexOf(' '));
    }

    /**
     * The buffer is sized by getLength(), and after flip the header's Content-Length is the
     * encoded byte count. A write that moves no bytes throws.
     */
    public static void writeRequestMessage(SocketChannel channel, IMessage msg) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(msg.getLength());
        msg.encode(buffer);
        buffer.flip();
        writeRequestHeader(channel, buffer.remaining());
        while (buffer.hasRemaining()) {
            if (channel.write(buffer) <= 0)
                throw new IOException("write <= 0");
        }
    }

    public static void writeRequestHeader(WritableByteChannel channel, int length) throws IOException { // write fake http header
        String header = 
            "POST / HTTP/1.1" + CRLF + // request method
            "Content-Type: Application/Octet-Stream" + CRLF + // content type
            "Content-Transfer-Encoding: Binary" + CRLF + // content transfer encoding
            "Connection: Keep-Alive" + CRLF + // header params
            "Content-Length: " + length + CRLF + // encoded message length
            CRLF // end of message
        ;
        ByteBuffer headerBuffer = ByteBuffer.wrap(header.getBytes(utf8));
        while (headerBuffer.hasRemaining()) {
            if (channel.write(headerBuffer) <= 0)
                throw new IOException("write <= 0");
        }
    }

    /**
     * This needs a parsed multipart/form-data request header. It stores "--" plus the boundary,
     * then reads lines up to the blank line, including the opening boundary line. Each line's
     * bytes plus its CRLF are subtracted from contentLength, which then covers only the file data
     * and its trailer. It returns the filename, or null if no line names one.
     */
    public String readFilePartHeader() throws IOException {
        Matcher matcher = contentTypePattern.matcher(headerParams);
        if (!matcher.find())
            throw new IllegalStateException("content type was not found");
        String multipart = matcher.group(1);
        matcher = multipartBoundaryPattern.matcher(multipart);
        if (!matcher.find())
            throw new IllegalStateException("content is not multipart");
        multipartBoundary = "--" + matcher.group(1);
        String line; // read multipart headers
        String fileName = null;
        while (true) {
            line = readToCRLF();
            contentLength -= line.getBytes().length + 2;
            if (Utils.isEmpty(line))
                break;
            matcher = fileNamePattern.matcher(line);
            if (matcher.find())
                fileName = matcher.group(1);
        }
        return fileName;
    }

    public int getFileLen() {
        // The trailer after the file is removed: the stored boundary length plus 6 separator
        // bytes. With boundary "--abc" and 1011 bytes left, the file is 1000 bytes.
        return contentLength - multipartBoundary.length() - 6/*CRLFCRLFboundaryCRLF*/;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * getFileLen() bytes are copied to stream in pieces of at most 10000. It then requires an
     * empty line and a line starting with the boundary, compared case-insensitively because the
     * stored boundary is lowercase; otherwise it throws IllegalStateException.
     */
    public void readFilePart(OutputStream stream) throws IOException {
        int fileLen = getFileLen();
        while (fileLen > 0) {
            buffer.clear();
            buffer.limit(Math.min(fileLen, buffer.capacity()));
            while (buffer.hasRemaining()) {
                int l = channel.read(buffer);
                if (l < 1) throw new IOException("End of stream " + l);
            }
            stream.write(buffer.array(), 0, buffer.position());
            fileLen -= buffer.position();
        }
        String lastLine;
        lastLine = readToCRLF();
        if (lastLine.length() != 0)
            throw new IllegalStateException("Multipart format error");
        lastLine = readToCRLF();
        if (!lastLine.toLowerCase().startsWith(multipartBoundary.toLowerCase()))
            throw new IllegalStateException("Multipart format error");
    }

}
