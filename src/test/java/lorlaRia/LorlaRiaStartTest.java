/*
 * Launches the real main class in separate JVMs that share this test's classpath and preferences
 * root, captures their output in temp files, and checks behaviour through the logs, the TCP port
 * and the announce server. One test checks four things: a prelogin start logs with its own prefix
 * and exits without disturbing the running instance; a second headless start takes over from the
 * first; a plain termination runs the shutdown hook; and the last announced status is appQuit. The
 * other test starts on a bare X display without a tray host and checks that the phone port still
 * opens.
 */
package lorlaRia;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import lorlaRia.res.Localizer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts Off as its users do, in processes of its own. */
class LorlaRiaStartTest {
    private AnnounceServer server;
    /**
     * Extra environment for each child process; it stays empty unless a test adds values.
     */
    private final Map<String, String> environment = new HashMap<>();

    private class Off {
        final Process process;
        /**
         * Both output and error streams of the child end up in this file.
         */
        final File output = File.createTempFile("off", ".log");

        Off(String... args) throws IOException {
            // Same JDK, classpath and preferences root as the test, with mDNS kept on loopback and
            // the online link aimed at the local announce server.
            List<String> command = new ArrayList<>(List.of(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                    "-Dnet.mdns.interface=127.0.0.1",
                    "-Doff.serverUri=" + server.uri(),
                    "lorlaRia.LorlaRia"));
            command.addAll(List.of(args));
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
            builder.environment().putAll(environment);
            process = builder.start();
        }

        String log() {
            try {
                return Files.readString(output.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void waitForLog(String text) throws InterruptedException {
            try {
                // Thirty seconds allows for a cold JVM start; on timeout the whole log is attached
                // to the failure.
                Program.waitUntil(() -> log().contains(text), 30);
            } catch (AssertionError e) {
                throw new AssertionError("no \"" + text + "\" in the log:\n" + log(), e);
            }
        }
    }

    @Test
    void oneInstanceRunsHeadlessAndQuitsCleanly() throws Exception {
        Program.assumeOnlyLoopback();
        server = new AnnounceServer();
        // Clears the password and flushes it, so the child JVM reads the same value from the
        // shared preferences root.
        new UserSettings().setPassword("");
        Preferences.userNodeForPackage(LorlaRia.class).flush();
        Off first = new Off("headless", "FirstRun");
        Off second = null;
        try {
            first.waitForLog("Listening on port 1984");
            first.waitForLog("Service registered");
            first.waitForLog("Not displayed message: " + Localizer.getInstance().localizedString("first_install_message"));
            try (Socket socket = new Socket("127.0.0.1", 1984)) {
                // The read times out after ten seconds instead of hanging; an unlocked greeting
                // proves no password applies.
                socket.setSoTimeout(10_000);
                assertEquals("unlocked", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }

            // The prelogin instance must exit on its own with code 0 and mark its output as its
            // own.
            Off preLogin = new Off("headless", "prelogin");
            assertTrue(preLogin.process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, preLogin.process.exitValue());
            assertTrue(preLogin.log().contains("[PreLogin] ") && preLogin.log().contains("this is the prelogin one"), preLogin.log());
            // Lines starting with four digits and a dash are the timestamped log lines; every one
            // of them must carry the prefix.
            assertTrue(preLogin.log().lines().allMatch(line -> line.startsWith("[PreLogin] ") || !line.matches("\\d{4}-.*")), preLogin.log());
            // The first instance must still be listening after the prelogin run.
            first.waitForLog("Listening on port 1984");
            assertTrue(first.process.isAlive());

            // Starting a plain headless instance makes the first one quit, after which the new one
            // takes the port.
            second = new Off("headless");
            assertTrue(first.process.waitFor(30, TimeUnit.SECONDS));
            first.waitForLog("Quit command received");
            second.waitForLog("Listening on port 1984");

            // On Linux destroy sends a normal termination signal, so shutdown hooks run, unlike
            // destroyForcibly.
            second.process.destroy();
            assertTrue(second.process.waitFor(30, TimeUnit.SECONDS));
            second.waitForLog("Shutdown hook completed");
            assertFalse(second.log().contains("Exception in shutdown hook"));
            JsonObject last = null;
            // Walks the whole queue to keep the last message; it must be the appQuit status.
            for (JsonObject message : server.received) {
                last = message;
            }
            assertEquals("appQuit", last.getAsJsonObject("data").get("state").getAsString());
        } finally {
            first.process.destroyForcibly();
            if (second != null) {
                second.process.destroyForcibly();
            }
            server.stop();
        }
    }

    @Test
    void trayStartWithoutATrayHostStillServesThePhone() throws Exception {
        Program.assumeOnlyLoopback();
        server = new AnnounceServer();
        // With -displayfd 1, Xvfb writes the display number it picked to its output, which is read
        // on the next line.
        Process display = new ProcessBuilder("Xvfb", "-displayfd", "1").start();
        Off off = null;
        try {
            environment.put("DISPLAY", ":" + new BufferedReader(new InputStreamReader(display.getInputStream())).readLine());
            off = new Off();
            off.waitForLog("TrayIcon could not be added");
            off.waitForLog("Listening on port 1984");
        } finally {
            if (off != null) {
                // Kills the child and waits for it before stopping the display it uses.
                off.process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
            }
            display.destroy();
            server.stop();
        }
    }
}
