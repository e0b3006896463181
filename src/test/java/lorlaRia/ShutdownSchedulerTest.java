/*
 * Checks the shutdown scheduler on a Program built for tests. Scheduling a command shows two
 * popups, first its description and then a warning. When the time comes, the matching systemctl
 * command is run and the scheduled command is cleared. Cancelling before the time keeps the
 * command from running.
 */
package lorlaRia;

import java.util.Date;

import lorlaRia.res.Localizer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ShutdownSchedulerTest {
    private final Program program = new Program();
    private final Localizer localizer = Localizer.getInstance();

    @Test
    void warnsThenCarriesOutTheActionAtItsTime() throws Exception {
        // Only log text added after this offset counts, so entries left by earlier tests can't
        // satisfy the checks below.
        int logged = Program.powerLog().length();
        Date inTwoSeconds = new Date(System.currentTimeMillis() + 2000);
        program.shutdownScheduler.changeComputerOnStateAtScheduledTime(StateChangeCommand.SLEEP, inTwoSeconds);

        String description = new ScheduledCommand(StateChangeCommand.SLEEP, inTwoSeconds).toLocalizedString();
        String warning = localizer.localizedString("pre_command_warning", StateChangeCommand.SLEEP.toLocalizedString().toLowerCase());
        Program.waitUntil(() -> program.popups.size() == 2, 2);
        assertEquals(description, program.popups.get(0));
        assertEquals(warning, program.popups.get(1));
        assertEquals(program.shutdownScheduler.getScheduledExecutionDate(), inTwoSeconds);

        // The sleep is due two seconds after scheduling, and this wait has a bound of 5.
        Program.waitUntil(() -> Program.powerLog().substring(logged).contains("systemctl suspend"), 5);
        assertNull(program.computerInfo.getScheduledCommand());
    }

    @Test
    void cancelledActionDoesNotRun() throws Exception {
        int logged = Program.powerLog().length();
        program.shutdownScheduler.changeComputerOnStateAtScheduledTime(StateChangeCommand.HIBERNATE, new Date(System.currentTimeMillis() + 1000));
        program.shutdownScheduler.cancelComputerStateChange();
        assertNull(program.computerInfo.getScheduledCommand());
        // Waits twice the one-second delay, so a timer that the cancel missed would already have
        // fired.
        Thread.sleep(2000);
        assertFalse(Program.powerLog().substring(logged).contains("systemctl hibernate"));
    }
}
