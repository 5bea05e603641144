/*
 * Serves one HTTP request per call to run. The first call binds a server socket on the configured
 * port; each call then accepts one connection and reads the raw header block until a blank line.
 * It parses the request line, headers and query parameters into a Request, then passes it, with a
 * Response on the same socket, to the handler. When the handler returns false, a 404 is written
 * and closed for it; when it returns true, the handler keeps the Response and closes it itself.
 * The server socket stays open between calls until close() drops it.
 */
package com.valrador.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

// asynchronous http server
public class HttpServer implements Runnable {
    /**
     * Shared by all instances; run and Response.close log failures here instead of rethrowing
     * them.
     */
    public static Logger logger = Logger.getAnonymousLogger();
    private final static String CRLF = "\r\n";

    /**
     * Holds the socket input stream and the fields parsed from one request head; readHeader must
     * run before setHeaders, and acceptRequest calls them in that order.
     */
    public static class Request {
        public final InputStream stream;
        /**
         * Set by acceptRequest so that createResponse can reach the output stream of the same
         * connection.
         */
        private Socket socket;
        public Request(InputStream stream) {
            this.stream = stream;
        }

        public String method;
        public String uri;
        public String protocol;
        public String path;
        public Map<String, String> parameters = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();

        /**
         * States are 0 for no terminator seen, 1 after CR, 2 after CRLF, 3 after CRLF CR and 4
         * after CRLF CRLF. For "a\r\n\r\n" the states run 0,1,2,3,4, and the whole block,
         * terminator included, is returned.
         */
        public String readHeader() throws IOException {
            StringBuffer str = new StringBuffer();
            int state = 0;
            final int[] crNextState = new int[] {1, 1, 3, 1};
            final int[] lfNextState = new int[] {0, 2, 0, 4};
            while(state != 4) {
                int b = stream.read();
                if(b == -1) throw new IOException("Unexpected end of stream");
                // Each byte becomes one char as it is, so no charset decoding happens; a byte
                // above 127 maps straight to the same code point.
                str.append((char)b);
                switch(b) {
                case '\r':
                    state = crNextState[state];
                    break;
                case '\n':
                    state = lfNextState[state];
                    break;
                default:
                    // Any other byte breaks a partial terminator, so matching starts over.
                    state = 0;
                }
            }
            return str.toString();
        }

        /**
         * Expects the block returned by readHeader, which ends in CRLF CRLF.
         */
        public void setHeaders(String header) {
            int crlf = header.indexOf(HttpServer.CRLF);
            String firstLine = header.substring(0, crlf);
            // The request line "GET /a?x=1 HTTP/1.1" yields method GET, uri /a?x=1 and protocol
            // HTTP/1.1; missing parts leave uri or protocol null.
            String[] parts = firstLine.split(" ");
            method = parts[0];
            if(parts.length > 1) uri = parts[1];
            if(parts.length > 2) protocol = parts[2];
            // crlf always points at the CRLF ending the previous line; the last header's CRLF sits
            // at length - 4, just before the blank line, so the loop stops there. For "GET /
            // HTTP/1.1\r\nHost: x\r\n\r\n" (27 chars) it reads Host from 14, moves to 23 and
            // stops.
            while(crlf < header.length() - 4) {
                int nextCrlf = header.indexOf(HttpServer.CRLF, crlf + 2);
                String line = header.substring(crlf + 2, nextCrlf);
                crlf = nextCrlf;
                // The name is the text before the first ": " and the value the text after it; a
                // repeated header name keeps only its last value.
                int k = line.indexOf(": ");
                headers.put(line.substring(0, k),
                        line.substring(k == line.length() ? k : k + 2));
            }

            // The path is the uri up to '?', or all of it; pind then steps over the '?' and each
            // '&' separator.
            int pind = uri.indexOf('?');
            if(pind == -1) pind = uri.length();
            this.path = uri.substring(0, pind);
            while(pind < uri.length()) {
                int pnext = uri.indexOf('&', pind + 1);
                if(pnext == -1) pnext = uri.length();
                // An '=' past the next '&' belongs to a later pair, so this pair becomes a key
                // with an empty value: "/a?x=1&y" gives path /a, x=1 and y="". Values are stored
                // without percent-decoding, and a repeated key keeps its last value.
                int pkey = uri.indexOf('=', pind + 1);
                if(pkey == -1 || pkey > pnext)
                    parameters.put(uri.substring(pind + 1, pnext), "");
                else
                    parameters.put(uri.substring(pind + 1, pkey),
                            uri.substring(pkey + 1, pnext));
                pind = pnext;
            }
        }

    }

    public static class Response {
        public final OutputStream stream;
        /**
         * Ensures the head goes out at most once, whether the handler or close calls writeHeaders.
         */
        private boolean wroteHeaders;

        public Response(OutputStream stream) {
            this.stream = stream;
        }
        private Socket socket;

        public int code = 200;
        public String reason = "OK";
        public Map<String, String> headers = new HashMap<>();

        /**
         * Writes the status line, then each header as "name: value" in HashMap order, then the
         * blank line. A handler sending a body must call this first, because body bytes written
         * earlier would come before the head.
         */
        public void writeHeaders() throws IOException {
            if(wroteHeaders) return;
            wroteHeaders = true;
            stream.write(String.format("HTTP/1.1 %d %s%s",
                    code, reason, HttpServer.CRLF).getBytes());
            for(String key : headers.keySet()) {
                String line = key + ": " + headers.get(key) + HttpServer.CRLF;
                byte[] bytes = line.getBytes();
                stream.write(bytes);
            }
            stream.write(HttpServer.CRLF.getBytes());
        }

        /**
         * Replaces any Content-Length set earlier.
         */
        public void setLength(long length) {
            headers.put("Content-Length", String.valueOf(length));
        }

        public void setContentType(String type) {
            headers.put("Content-Type", type);
        }

        /**
         * Sends the head if it has not been sent yet, logging instead of throwing on failure, then
         * closes the stream and the socket and ignores errors from either.
         */
        public void close() {
            try {
                writeHeaders();
            } catch(Throwable t) {
                logger.throwing("HttpServer.Request", "close", t);
            } finally {
                try { stream.close(); } catch(Throwable e) {}
                try { socket.close(); } catch(Throwable e) {}
            }
        }
    }

    /**
     * Implementations decide from the parsed request whether to answer it; returning true hands
     * them the still-open response.
     */
    public interface HttpRequestAsyncHandler {
        /** return true if accepted */
        public boolean handle(Request request, Response response) throws IOException;
    }

    private final int port;
    private final HttpRequestAsyncHandler handler;
    public HttpServer(int port, HttpRequestAsyncHandler handler) {
        this.handler = handler;
        this.port = port;
    }

    /**
     * A failure at any step, accept and header parsing included, is logged and ends this call
     * without a reply being sent.
     */
    @Override
    public void run() {
        try {
            Request request = acceptRequest();
            Response response = createResponse(request);
            boolean handled = handler.handle(request, response);
            // Only a rejected request's response is closed here; an accepted one stays open for
            // the handler.
            if (!handled) {
                response.code = 404;
                response.reason = "Not Found";
                response.close();
            }
        } catch(Throwable t) {
            logger.throwing("HttpServer", "run", t);
        }
    }

    private ServerSocket serverSocket;

    /**
     * Setting the field to null makes the next acceptRequest bind a fresh server socket on the
     * same port.
     */
    public void close() {
        try { serverSocket.close(); } catch(Throwable e) {}
        serverSocket = null;
    }

    private Request acceptRequest() throws IOException {
        if(serverSocket == null) {
            // Requests a backlog of one pending connection.
            serverSocket = new ServerSocket(port, 1);
            serverSocket.setReuseAddress(true);
        }
        // Blocks until a client connects.
        Socket socket = serverSocket.accept();
        InputStream stream = socket.getInputStream();
        Request request = new Request(stream);
        request.socket = socket;
        String header = request.readHeader();
        request.setHeaders(header);
        return request;
    }

    /**
     * The response writes to the same socket the request was read from.
     */
    private Response createResponse(Request request) throws IOException {
        return new Response(request.socket.getOutputStream());
    }
}
