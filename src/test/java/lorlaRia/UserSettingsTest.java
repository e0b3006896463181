/*
 * Checks that settings written through one UserSettings are read back by a fresh instance, which
 * stands for the program starting again.
 */
package lorlaRia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UserSettingsTest {

    @Test
    void settingsAreKeptAcrossRestarts() {
        UserSettings settings = new UserSettings();
        boolean autoMapPorts = settings.getAutoMapPorts();
        try {
            // Flips the current value, so the check can't pass just by reading a default.
            settings.setIsAutoMapPorts(!autoMapPorts);
            settings.setPassword("kept");
            UserSettings afterRestart = new UserSettings();
            assertEquals(!autoMapPorts, afterRestart.getAutoMapPorts());
            assertEquals("kept", afterRestart.getPassword());
            assertEquals(settings.getComputerId(), afterRestart.getComputerId());
            assertEquals(settings.getAccessToken(), afterRestart.getAccessToken());
        } finally {
            settings.setIsAutoMapPorts(autoMapPorts);
            settings.removePassword();
        }
    }
}
