// Stand-in for Off's online announce service (the server that relays commands from phones to computers).
// It is not that service: it listens on 127.0.0.1 on the port given as its argument, prints every message
// a computer sends, one line each, and sends each line "<accessToken> <command>" read from its standard
// input to every connected computer, in the shape that OnlineServiceAnnouncer.onMessage reads.
// Run it: java -cp "target/lib/*" stubs/announce/AnnounceService.java 8025

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AnnounceService extends WebSocketServer {

    public AnnounceService(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    @Override
    public void onStart() {
        System.out.println("listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        System.out.println("computer connected from " + connection.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        System.out.println("computer disconnected (" + code + ")");
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        System.out.println(message);
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        System.out.println("error: " + exception);
    }

    public static void main(String[] args) throws Exception {
        AnnounceService service = new AnnounceService(Integer.parseInt(args[0]));
        service.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length < 2) {
                System.out.println("type: <accessToken> <command>");
                continue;
            }
            JsonObject data = new JsonObject();
            data.addProperty("command", parts[1]);
            JsonObject message = new JsonObject();
            message.addProperty("from", "console");
            message.addProperty("accessToken", parts[0]);
            message.add("data", data);
            service.broadcast(message.toString());
        }
        service.stop();
    }
}
