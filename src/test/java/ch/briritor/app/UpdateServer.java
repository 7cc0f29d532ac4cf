/*
 * Single-route HTTPS server on loopback port 443 that answers any path with the status and body
 * last passed to reply. Tests share its static state, and the handler reads that state per
 * request, so a reply set before a call governs that call. Each body goes out in two parts, the
 * second only once hold opens.
 */
package ch.briritor.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

/** updates.example on 127.0.0.1:443: answers every request with what the test gave it. */
final class UpdateServer {

    /**
     * Volatile because the handler reads these fields on server threads while tests write them.
     */
    static volatile int status;
    static volatile byte[] body;
    /** Holds the rest of the body after its first 1024 bytes until it is counted down. */
    static volatile CountDownLatch hold = new CountDownLatch(0);

    static void start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", x -> {
            // The length sent is the whole body, so the client keeps waiting for the rest while
            // hold is closed.
            x.sendResponseHeaders(status, body.length);
            try (OutputStream out = x.getResponseBody()) {
                int first = Math.min(1024, body.length);
                out.write(body, 0, first);
                out.flush();
                hold.await();
                out.write(body, first, body.length - first);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    static void reply(int status, byte[] body) {
        UpdateServer.status = status;
        UpdateServer.body = body;
    }
}
