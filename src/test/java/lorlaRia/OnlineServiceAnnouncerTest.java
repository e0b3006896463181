/*
 * Runs the online announcer against the local AnnounceServer and checks the JSON traffic both
 * ways: status updates the computer sends, commands the server broadcasts as if from a phone, and
 * the replies to them. Messages are read in order from the server's queue. next expects one
 * particular action, while statusBeforeReply skips status updates until the reply and keeps the
 * last one. The announcer is added as a power-state listener, so that onTerminate sends the
 * appQuit status.
 */
package lorlaRia;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnlineServiceAnnouncerTest {
    private AnnounceServer server;
    private BlockingQueue<JsonObject> received;

    private JsonObject next(String action) throws InterruptedException {
        // Waits up to ten seconds; a missing message fails with the expected action named.
        JsonObject message = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "no " + action + " message");
        assertEquals(action, message.get("action").getAsString());
        return message.getAsJsonObject("data");
    }

    /** The last status sent before the reply, which must confirm the command. */
    private JsonObject statusBeforeReply(String command) throws InterruptedException {
        JsonObject status = null;
        JsonObject message;
        // Example: status, status, reply; the loop keeps the second status and stops at the reply.
        // If nothing arrives for ten seconds, message is null and the next assertion fails.
        while ((message = received.poll(10, TimeUnit.SECONDS)) != null && message.get("action").getAsString().equals("updateComputerStatus")) {
            status = message.getAsJsonObject("data");
        }
        assertNotNull(message, "no reply to " + command);
        assertEquals(command, message.getAsJsonObject("data").getAsJsonObject("message").get("confirmed").getAsString());
        assertNotNull(status, "no status sent for " + command);
        return status;
    }

    private void send(String accessToken, String command) {
        // Builds the JSON by concatenation; replies must be addressed to the fixed sender id
        // phone-1.
        server.broadcast("{\"from\":\"phone-1\",\"accessToken\":\"" + accessToken + "\",\"data\":{\"command\":\"" + command + "\"}}");
    }

    @Test
    void statusAndCommandsTravelOverTheOnlineLink() throws Exception {
        Program program = new Program();
        server = new AnnounceServer();
        received = server.received;
        // The announcer gets the server address from this property, the same way the started
        // program does, so it is set before buildWith.
        System.setProperty("off.serverUri", server.uri());
        OnlineServiceAnnouncer announcer = OnlineServiceAnnouncer.buildWith(false, program.shutdownScheduler, program.computerInfo, program.userSettings, program.messageDisplayer);
        program.systemMonitor.addPowerStateListener(announcer);
        try {
            announcer.connect();
            JsonObject status = next("updateComputerStatus");
            assertTrue(status.get("isOnline").getAsBoolean());
            assertEquals("on", status.get("state").getAsString());
            assertEquals(program.userSettings.getComputerId(), status.get("computerId").getAsString());

            send(program.userSettings.getAccessToken(), "playPause");
            JsonObject reply = next("sendMessageToConnection");
            assertEquals("phone-1", reply.get("connectionId").getAsString());
            assertEquals("playPause", reply.getAsJsonObject("message").get("confirmed").getAsString());

            // A wrong token is answered with an error and the command is not run.
            send("not-the-token", "playPause");
            assertEquals("BAD_ACCESS_TOKEN", next("sendMessageToConnection").getAsJsonObject("message").get("error").getAsString());

            Date inOneMinute = new Date(System.currentTimeMillis() + 60_000);
            send(program.userSettings.getAccessToken(), "Shutdown " + DateConverter.convertDateInString(inOneMinute));
            // Scheduling must send an updated status that contains the schedule before the
            // confirmation arrives.
            JsonObject serviceState = statusBeforeReply("Shutdown").getAsJsonObject("serviceState");
            assertEquals("SHUTDOWN", serviceState.getAsJsonObject("scheduledCommand").get("shutdownType").getAsString());

            send(program.userSettings.getAccessToken(), "Cancel");
            assertNull(statusBeforeReply("Cancel").getAsJsonObject("serviceState").get("scheduledCommand"));

            // Simulates the program ending; the listener registered above must send the appQuit
            // state.
            program.systemMonitor.onTerminate();
            assertEquals("appQuit", next("updateComputerStatus").get("state").getAsString());
        } finally {
            // Disconnects before the server stops, so the test leaves no connection open.
            announcer.disconnect();
            server.stop();
        }
    }
}
