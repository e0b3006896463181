/*
 * Wires the application's parts together for tests, a fresh set per instance, and keeps popups in
 * a list instead of showing them. Static helpers poll a condition until a deadline, read the power
 * log named by the OFF_POWER_LOG environment variable, and skip a test unless only loopback is
 * active.
 */
package lorlaRia;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The parts of Off joined as LorlaRia joins them headless on Linux, with popups recorded. */
class Program {
    final UserSettings userSettings = new UserSettings();
    final SystemMonitorLinux systemMonitor = new SystemMonitorLinux();
    final WolPortMapper wolPortMapper = new WolPortMapper(false);
    final ComputerInfo computerInfo = new ComputerInfo(userSettings, systemMonitor, new PowerManagementLinux(), wolPortMapper);
    final ShutdownScheduler shutdownScheduler = new ShutdownScheduler(computerInfo, userSettings);
    final List<String> popups = new CopyOnWriteArrayList<>();
    /**
     * Both overloads keep only the message; titles are dropped.
     */
    final IMessageDisplayer messageDisplayer = new IMessageDisplayer() {
        public void displayPopup(String message) {
            popups.add(message);
        }

        public void displayPopup(String title, String message) {
            popups.add(message);
        }
    };

    Program() {
        // The scheduler needs the displayer before any command can be scheduled.
        shutdownScheduler.setMessageDisplayer(messageDisplayer);
    }

    /**
     * Checks every 100 ms until the deadline, then asserts once more, so a condition that turns
     * true at the last moment still passes. Example: 5 seconds gives a deadline 5000 ms away.
     */
    static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within " + seconds + " s");
    }

    /** What the power command stand-in has logged so far. */
    static String powerLog() {
        try {
            Path log = Path.of(System.getenv("OFF_POWER_LOG"));
            // An empty string before anything has been logged, so a test that notes the length
            // starts from 0.
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** mDNS, SSDP and NAT-PMP may only run in a network namespace that has no interface but loopback. */
    static void assumeOnlyLoopback() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces that are down are allowed; any other interface that is up and not
            // loopback makes the test count as skipped rather than failed.
            assumeTrue(networkInterface.isLoopback() || !networkInterface.isUp(), "not in a loopback-only network namespace");
        }
    }
}
