/*
 * A WebSocket server on a free loopback port that parses each text message as a JSON object and
 * queues it, so tests can read messages in arrival order. The constructor starts the server and
 * waits up to five seconds for the port to be known, so uri() is usable as soon as construction
 * returns.
 */
package lorlaRia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** A loopback WebSocket server in place of the online announce service: keeps what the computer sends. */
class AnnounceServer extends WebSocketServer {
    /**
     * Thread-safe and unbounded: the socket thread adds, and tests poll or iterate. A message that
     * is not a JSON object throws in onMessage and is not queued.
     */
    final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    AnnounceServer() throws InterruptedException {
        // Port 0 lets the operating system pick a free port; getPort stays 0 until the server is
        // bound, which the wait below relies on.
        super(new InetSocketAddress("127.0.0.1", 0));
        start();
        Program.waitUntil(() -> getPort() != 0, 5);
    }

    String uri() {
        return "ws://127.0.0.1:" + getPort();
    }

    public void onOpen(WebSocket connection, ClientHandshake handshake) { }

    public void onClose(WebSocket connection, int code, String reason, boolean remote) { }

    public void onMessage(WebSocket connection, String message) {
        received.add(JsonParser.parseString(message).getAsJsonObject());
    }

    public void onError(WebSocket connection, Exception ex) { }

    public void onStart() { }
}
