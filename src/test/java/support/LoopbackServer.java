package support;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An HTTP server on 127.0.0.1 that answers each request with status and body of the path's answer. */
public class LoopbackServer {
    /**
     * Answer returns an Object pair of Integer status and String body; reply casts both, so other
     * types throw in the handler.
     */
    public interface Answer {
        /** {status, body} for the request. */
        Object[] answer(HttpExchange exchange, String body);
    }

    /** What one request carried. */
    public static class Seen {
        public String method;
        public String uri;
        public String contentType;
        public String header;
        public String body;
    }

    /**
     * Written on the server's dispatcher thread, so readers should hold its lock, as count() does.
     */
    public final List<Seen> seen = new ArrayList<>();
    private final HttpServer server;

    public LoopbackServer(Answer answer) throws IOException {
        // Port 0 lets the OS pick a free port, so parallel servers never clash; url() and port()
        // report which one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Seen request = new Seen();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.header = exchange.getRequestHeaders().getFirst("X-Token");
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is logged before the answer is computed, so a test sees it even if
            // Answer throws.
            synchronized (seen) {
                seen.add(request);
            }
            // Passes the body already read, since the exchange's request stream can be read only
            // once.
            reply(exchange, answer.answer(exchange, request.body));
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, Object[] answer) throws IOException {
        byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        // For HttpExchange, -1 means no response body and 0 would mean chunked, so an empty body
        // must be sent as -1.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url(String path) {
        // Built from the bound address, so path must start with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int count() {
        synchronized (seen) {
            return seen.size();
        }
    }

    public void stop() {
        server.stop(0);
    }
}
