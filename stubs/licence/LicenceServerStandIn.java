/*
 * The constructor binds and starts a JDK HttpServer on loopback; one root context answers every
 * path and stores its URI until close stops it.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the licence-check server the app's activation screens ask (HTTP GET to
 * Customizations.getFeatures().getLicenceCheckUrl(), reply "OK:yyyy-MM-dd" for a valid licence).
 * The real server is outside this project. This one listens on 127.0.0.1 only and refuses every
 * request: status 200 with a body that holds no "OK:", so no licence is ever granted.
 */
public class LicenceServerStandIn implements AutoCloseable {

    static final String REFUSAL = "REFUSED";

    private final HttpServer server;
    private volatile String lastRequest;

    /** port 0 takes any free port; see getPort. */
    public LicenceServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestURI().toString();
            byte[] body = REFUSAL.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Path and query of the last request, or null before the first one. */
    public String getLastRequest() {
        return lastRequest;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
