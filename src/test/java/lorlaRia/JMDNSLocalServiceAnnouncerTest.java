/*
 * Checks that the computer is advertised over mDNS as an _off._tcp service with its port and TXT
 * properties, that the advertisement follows a password change, and that it disappears when
 * unregistered. A JmDNS instance on loopback plays the phone. It keeps the latest resolved info
 * under one key in a concurrent map, because listener callbacks arrive on JmDNS threads. The test
 * runs only where loopback is the sole active interface.
 */
package lorlaRia;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMDNSLocalServiceAnnouncerTest {
    private final Map<String, ServiceInfo> resolved = new ConcurrentHashMap<>();

    @Test
    void computerIsAnnouncedOnTheLanWithItsInfo() throws Exception {
        Program.assumeOnlyLoopback();
        Program program = new Program();
        program.userSettings.removePassword();
        JMDNSLocalServiceAnnouncer announcer = new JMDNSLocalServiceAnnouncer(program.computerInfo, program.messageDisplayer, program.userSettings);
        // Registration must finish before the phone starts listening, so that isRegistered can be
        // asserted first.
        announcer.registerService();
        assertTrue(announcer.isRegistered());

        try (JmDNS phone = JmDNS.create(InetAddress.getByName("127.0.0.1"))) {
            phone.addServiceListener("_off._tcp.local.", new ServiceListener() {
                public void serviceAdded(ServiceEvent event) { }
                public void serviceRemoved(ServiceEvent event) {
                    resolved.remove("off");
                }
                public void serviceResolved(ServiceEvent event) {
                    resolved.put("off", event.getInfo());
                }
            });
            // A resolution may first arrive without the TXT records, so the wait also needs the
            // computerId property to be present.
            Program.waitUntil(() -> resolved.containsKey("off") && resolved.get("off").getPropertyString("computerId") != null, 15);
            assertEquals(1984, resolved.get("off").getPort());
            assertEquals(program.userSettings.getComputerId(), resolved.get("off").getPropertyString("computerId"));
            assertEquals("false", resolved.get("off").getPropertyString("isPasswordSet"));

            // Setting a password must announce the service again with isPasswordSet true, which
            // the phone sees as a new resolution.
            program.userSettings.setPassword("secret");
            Program.waitUntil(() -> "true".equals(resolved.get("off").getPropertyString("isPasswordSet")), 10);

            announcer.unregisterService();
            Program.waitUntil(() -> !resolved.containsKey("off"), 10);
        } finally {
            // Leaves the settings without a password for the tests that follow.
            program.userSettings.removePassword();
        }
    }
}
