/*
 * Stand-in for the ad and statistics servers (not part of this SDK): one HTTP server on 127.0.0.1
 * that the JVM reaches as its HTTP proxy, since the code names fixed hosts. /boot.shtml answers
 * the boot JSON, /videoad the ad XML of the file the caller names, anything else 200 with no body.
 * It keeps each request URL for the caller to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds a free port that the system picks and keeps the proxy properties set until stop clears
 * them. Each request URI is logged under a lock, because the server handles exchanges on its own
 * thread while the test reads requests().
 */
public class HttpStandIn {
    public static final String AD_HOST = "http://ad.example";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final Path adXml;

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public HttpStandIn(Path adXml) throws IOException {
        this.adXml = adXml;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static String bootJson() {
        String slot = AD_HOST + "/ad;/?";
        return "{\"adUrls\":{\"boot_xml\":\"" + slot + "\",\"boot_flash\":\"" + slot
                + "\",\"recommend_xml\":\"" + slot + "\",\"play_stop_xml\":\"" + slot
                + "\",\"broadcast_control_ad1_xml\":\"" + slot + "\"},"
                + "\"adVideo\":{\"ad_video1_xml\":\"" + AD_HOST + "/videoad;/?\"}}";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        synchronized (requests) {
            requests.add(uri);
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        if (path.equals("/boot.shtml")) {
            body = bootJson().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/videoad")) {
            body = Files.readAllBytes(adXml);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request URLs so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
