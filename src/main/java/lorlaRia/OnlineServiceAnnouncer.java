/*
 * Keeps a WebSocket connection to an online service and pushes this computer's status over it.
 * Status goes out on open, on every ComputerInfo notification and on each power-state event.
 * Incoming JSON commands are run through CommandHandler only when their access token matches, and
 * replies are relayed back to the sender's connection id. While stayConnected is true, a close or
 * error schedules a reconnect five seconds later, and each open cancels any pending reconnect and
 * restarts a two-minute keep-alive ping.
 */
package lorlaRia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class OnlineServiceAnnouncer extends WebSocketClient implements Observer, PowerStateChangeListener {
    final static Logger logger = Logger.getLogger("OnlineServiceAnnouncer");
    private ComputerInfo computerInfo;
    private CommandHandler commandHandler;
    private UserSettings userSettings;
    /**
     * True between connect() and disconnect(). onClose and onError schedule a reconnect only while
     * it is true.
     */
    private Boolean stayConnected = false;
    ScheduledExecutorService pingExecutorService = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService reconnectExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handles to the current keep-alive ping and pending reconnect. onOpen replaces the ping and
     * clears the reconnect, so a new connection neither stacks pings nor leaves a stale reconnect
     * pending.
     */
    ScheduledFuture<?> scheduledPing;
    ScheduledFuture<?> scheduledReconnect;

    protected OnlineServiceAnnouncer(URI serverUri, Map<String, String> headers) {
        super(serverUri, headers);
    }

    public static OnlineServiceAnnouncer buildWith(
            Boolean useDevEnvironment,
            ShutdownScheduler shutdownScheduler,
            ComputerInfo computerInfo,
            UserSettings userSettings,
            IMessageDisplayer messageDisplayer) throws URISyntaxException {

        Map<String, String> headers = new HashMap<>();
        // Sent as a header on the WebSocket opening handshake.
        headers.put("apikey", "YOUR_API_KEY");

        URI devURI = new URI("wss://dev.announce-service.example/dev");
        URI prodURI = new URI("wss://prod.announce-service.example/prod");
        URI serverUri;
        if (useDevEnvironment) {
            serverUri = devURI;
            logger.warn("USING DEV ENVIRONMENT");
        }
        else {
            serverUri = prodURI;
        }
        // The off.serverUri system property overrides both choices, so it wins even when
        // DevEnvironment was requested.
        if (System.getProperty("off.serverUri") != null) {
            serverUri = new URI(System.getProperty("off.serverUri"));
        }

        OnlineServiceAnnouncer onlineServiceAnnouncer = new OnlineServiceAnnouncer(serverUri, headers);

        onlineServiceAnnouncer.commandHandler = new CommandHandler(shutdownScheduler, computerInfo, userSettings, messageDisplayer);
        onlineServiceAnnouncer.computerInfo = computerInfo;
        onlineServiceAnnouncer.userSettings = userSettings;
        // Registering as an observer makes every ComputerInfo notification call update(), which
        // pushes a fresh status.
        computerInfo.addObserver(onlineServiceAnnouncer);
        return onlineServiceAnnouncer;
    }

    private void updateComputerStatus() {
        updateComputerStatus(computerInfo.getComputerState());
    }

    private void updateComputerStatus(ComputerState computerState) {
        // Status updates are dropped, not queued, once the socket is closing or closed, so any
        // caller that disconnects must send its update first.
        if (isClosed() || isClosing()) {
            logger.debug("Not sending status update. Connection is closed or closing.");
            return;
        }
        Map<String, Object> message = new HashMap<>();

        //get current computer info and add a few things
        Map<String, Object> computerInfoMap = new HashMap<>(computerInfo.getComputerInfo());
        computerInfoMap.put("isOnline", true);
        computerInfoMap.put("state", computerState.getStringValue());

        //build message
        message.put("action", "updateComputerStatus");
        message.put("data", computerInfoMap);

        //send!!!
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String outgoingMessageString = gson.toJson(message);
        logger.debug("Sending update state message: " + outgoingMessageString);
        send(outgoingMessageString);
    }

    @Override
    public void connect() {
        // Set before the underlying connect so that a failed first attempt already triggers the
        // retry loop.
        stayConnected = true;
        super.connect();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        logger.debug( "new connection opened" );

        updateComputerStatus();

        Runnable pingTask = () -> {
            logger.debug("Pinging");
            sendPing();
        };
        // Cancels any ping left from an earlier connection so reconnects do not pile up ping
        // tasks. Pings then run every two minutes after an initial two-minute wait.
        if (scheduledPing != null) {
            scheduledPing.cancel(true);
        }

        scheduledPing = pingExecutorService.scheduleWithFixedDelay(pingTask, 2, 2, TimeUnit.MINUTES);
        // A successful open makes a pending reconnect unnecessary, so it is cancelled and cleared,
        // which also lets a later close schedule a new one.
        if (scheduledReconnect != null) {
            scheduledReconnect.cancel(true);
            scheduledReconnect = null;
        }
    }

    @Override
    public void onClose( int code, String reason, boolean remote ) {
        logger.debug("closed with exit code " + code + " additional info: " + reason + " remote: " + remote);
        if (scheduledPing != null) {
            scheduledPing.cancel(true);
        }
        // Only an unexpected close retries; after disconnect(), stayConnected is false and the
        // connection stays down.
        if (stayConnected) {
            logger.debug("Scheduling reconnection");
            scheduleReconnectionAttempt();
        }
    }

    @Override
    public void onMessage(String message) {
        logger.debug("received message: " + message);
        try {
            final Gson gson = new Gson();
            // Expected fields are from, accessToken and data.command. A missing field throws, and
            // the catch below logs it as a deserialisation failure.
            JsonObject jsonMessage = gson.fromJson(message, JsonObject.class);
            if (jsonMessage == null || !jsonMessage.isJsonObject()) {
                logger.error("Unable to understand message " + message);
                return;
            }
            String from = jsonMessage.get("from").getAsString();
            String receivedAccessToken = jsonMessage.get("accessToken").getAsString();
            JsonObject data = jsonMessage.get("data").getAsJsonObject();
            String command = data.get("command").getAsString();
            String thisComputersAccessToken = userSettings.getAccessToken();

            // The command runs only when the token exactly matches this computer's stored token.
            // Either way, the reply goes to the sender's connection id with computerId attached.
            if (thisComputersAccessToken.equals(receivedAccessToken)) {
                String replyCommand = commandHandler.handleCommand(command);
                Map<String, Object> replyDataMessage = new HashMap<>();
                replyDataMessage.put("confirmed", replyCommand);
                replyDataMessage.put("computerId", userSettings.getComputerId());
                sendMessageToConnection(from, replyDataMessage);
            }
            else {
                Map<String, Object> replyDataMessage = new HashMap<>();
                replyDataMessage.put("error", "BAD_ACCESS_TOKEN");
                replyDataMessage.put("computerId", userSettings.getComputerId());
                sendMessageToConnection(from, replyDataMessage);
                logger.error("bad access token");
            }
        }
        catch (Exception e) {
            logger.error("Couldn't deserialize message " + e);
        }
    }

    /**
     * Wraps data for relay by the server. For example, connection id abc with data {confirmed: X}
     * becomes {action: sendMessageToConnection, data: {connectionId: abc, message: {confirmed:
     * X}}}.
     */
    private void sendMessageToConnection(String connectionId, Map<String, Object> messageData) {
        Map<String, Object> replyMessage = new HashMap<>();
        replyMessage.put("action", "sendMessageToConnection");
        Map<String, Object> replyData = new HashMap<>();
        replyData.put("connectionId", connectionId);
        replyData.put("message", messageData);
        replyMessage.put("data", replyData);

        //send!!!
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String outgoingMessageString = gson.toJson(replyMessage);
        logger.debug("Sending message to connection: " + outgoingMessageString);
        send(outgoingMessageString);
    }

    @Override
    public void onMessage( ByteBuffer message ) {
        logger.debug("received ByteBuffer");
    }

    @Override
    public void onError( Exception ex ) {
        logger.error("an error occurred:" , ex);
        if (stayConnected) {
            scheduleReconnectionAttempt();
        }
    }

    private void scheduleReconnectionAttempt() {
        // onError and onClose may both fire for one failure, so a pending attempt absorbs the
        // second request.
        if (scheduledReconnect != null) {
            //reconnection already scheduled
            return;
        }

        Runnable reconnectTask = () -> {
            logger.debug("Attempting reconnect");
            // Cleared before reconnect() so that, if this attempt fails, its onError or onClose
            // can schedule the next one. Retries therefore repeat every five seconds while
            // stayConnected holds.
            scheduledReconnect = null;
            reconnect();
        };
        scheduledReconnect = reconnectExecutorService.schedule(reconnectTask, 5, TimeUnit.SECONDS);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ComputerInfo) {
            logger.debug("Update from Observable");
            updateComputerStatus();
        }
    }

    public void disconnect() {
        stayConnected = false;
        logger.debug("Socket told to disconnect");
        if (hasBufferedData()) {
            logger.debug("Has buffered date when disconnecting");
        }
        close();
    }

    @Override
    public void onShutdown() {
        logger.debug("onShutdown");
        // Order matters: this final status must go out while the socket is still open.
        updateComputerStatus();
        disconnect();
    }

    @Override
    public void onMachineGoingToSuspend() {
        logger.debug("onMachineGoingToSuspend");
        updateComputerStatus();
        disconnect();
    }

    @Override
    public void onMachineGoingToResume() {
        reconnect();
    }

    @Override
    public void onMachineLocked() {
        logger.debug("onMachineLocked");
        updateComputerStatus();
    }

    @Override
    public void onMachineUnlocked() {
        logger.debug("onMachineUnlocked");
        updateComputerStatus();
    }

    @Override
    public void onMachineLogon() {
        logger.debug("onMachineLogon");
        updateComputerStatus();
    }

    @Override
    public void onMachineLogoff() {
        logger.debug("onMachineLogoff");
        updateComputerStatus();
    }

    @Override
    public void onPowerStatusChange() {
        updateComputerStatus();
    }
}
