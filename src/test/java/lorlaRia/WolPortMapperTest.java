/*
 * Runs a NAT-PMP router script as a child process and collects its output lines. It checks that a
 * WolPortMapper set to map gets UDP port 9 mapped, that the mapping is requested again, and that
 * the port is unmapped once mapping is switched off. The router log is the only record of the
 * requests the mapper sends.
 */
package lorlaRia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs the router's address 192.168.1.1 on the namespace's loopback (see .ci/tests). */
class WolPortMapperTest {
    /**
     * A copy-on-write list, because the reader thread appends lines while the test thread searches
     * them.
     */
    private final List<String> routerLog = new CopyOnWriteArrayList<>();

    @Test
    void wakeOnLanPortIsMappedRefreshedAndUnmapped() throws Exception {
        Program.assumeOnlyLoopback();
        Process router = new ProcessBuilder("python3", "stubs/natpmp_router.py").redirectErrorStream(true).start();
        // Drains the script's output, with errors merged in, into routerLog. The thread ends when
        // the stream closes after destroy. Read errors are ignored.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(router.getInputStream()))) {
                lines.lines().forEach(routerLog::add);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        try {
            // The router must have printed its listening line before the mapper starts, or the
            // first request could go unanswered.
            Program.waitUntil(() -> !routerLog.isEmpty(), 5);
            assertTrue(routerLog.get(0).contains("listening"), routerLog.toString());

            AtomicInteger notifications = new AtomicInteger();
            WolPortMapper wolPortMapper = new WolPortMapper(true);
            wolPortMapper.addObserver((o, arg) -> notifications.incrementAndGet());
            // The first notification signals that the mapping is in place.
            Program.waitUntil(() -> notifications.get() == 1, 40);
            assertEquals(9, wolPortMapper.getMappedPortNumber().orElse(-1));
            assertEquals(9, wolPortMapper.getInternalPortNumber().orElse(-1));
            // At least two identical map lines mean the same mapping was requested again, which
            // shows it was refreshed.
            Program.waitUntil(() -> routerLog.stream().filter(line -> line.equals("map UDP internal 9 external 9 lifetime 31536000")).count() >= 2, 5);

            wolPortMapper.setShouldMapPort(false);
            Program.waitUntil(() -> routerLog.contains("unmap UDP internal 9"), 40);
            Program.waitUntil(() -> wolPortMapper.getMappedPortNumber().isEmpty(), 5);
            assertTrue(wolPortMapper.getInternalPortNumber().isEmpty());
        } finally {
            // Stops the script even when a check fails, which also closes its output so the reader
            // thread finishes.
            router.destroy();
        }
    }
}
