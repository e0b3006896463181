/*
 * Tests the line protocol the phone uses over TCP on port 1984, and the command handler behind it.
 * Each test builds a Communications listener over a fresh Program with no password. Afterwards it
 * removes the password, cancels any schedule and closes the listener, so the next test can bind
 * the port again. Power commands are checked through the power log: a test notes its length first
 * and compares only what was appended.
 */
package lorlaRia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class CommunicationsTest {
    private final Program program = new Program();
    private Communications communications;

    @BeforeEach
    void listen() {
        program.userSettings.removePassword();
        communications = new Communications(program.shutdownScheduler, program.computerInfo, program.userSettings, program.messageDisplayer);
    }

    @AfterEach
    void close() {
        program.userSettings.removePassword();
        // Cancels a schedule left by a test, so a pending Hibernate cannot fire later.
        program.shutdownScheduler.cancelComputerStateChange();
        communications.close();
    }

    @Test
    void phoneControlsTheComputerOverTheLan() throws Exception {
        // Remembers the log length so entries from earlier tests are ignored.
        int logged = Program.powerLog().length();
        try (Socket socket = new Socket("127.0.0.1", 1984)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            // With no password set, the server greets with unlocked before any command is sent.
            assertEquals("unlocked", in.readLine());

            out.println("Shutdown");
            assertEquals("Shutdown", in.readLine());
            // The command runs after the Linux shutdowner's 500 ms delay, so the log is polled for
            // up to five seconds.
            Program.waitUntil(() -> Program.powerLog().substring(logged).equals("systemctl poweroff\n"), 5);

            // A command with a date schedules instead of running; times are compared in whole
            // seconds because the date travels as a string and back.
            Date inOneMinute = new Date(System.currentTimeMillis() + 60_000);
            out.println("Hibernate " + DateConverter.convertDateInString(inOneMinute));
            assertEquals("Hibernate", in.readLine());
            ScheduledCommand scheduled = program.computerInfo.getScheduledCommand();
            assertNotNull(scheduled);
            assertEquals(StateChangeCommand.HIBERNATE, scheduled.shutdownType);
            assertEquals(inOneMinute.getTime() / 1000, scheduled.shutdownTime.getTime() / 1000);

            out.println("Cancel");
            assertEquals("Cancel", in.readLine());
            assertNull(program.computerInfo.getScheduledCommand());

            out.println("playPause");
            assertEquals("playPause", in.readLine());

            out.println("Reboot now");
            // An unknown command with an argument is answered with error instead of an echo.
            assertEquals("error", in.readLine());
        }
    }

    @Test
    void forceShutdownSettingForcesPowerOffAndRestart() throws Exception {
        // Force setting on, no force argument: the reboot must still carry -i. The finally block
        // turns the setting off for the tests that follow.
        program.userSettings.setIsForceShutdown(true);
        int logged = Program.powerLog().length();
        try {
            new CommandHandler(program.shutdownScheduler, program.computerInfo, program.userSettings, program.messageDisplayer).handleCommand("Restart");
            Program.waitUntil(() -> Program.powerLog().substring(logged).equals("systemctl reboot -i\n"), 5);
        } finally {
            program.userSettings.setIsForceShutdown(false);
        }
    }

    @Test
    void passwordMustBeGivenBeforeAnyCommand() throws Exception {
        // With a password set, a command sent before the password is refused and must not run.
        program.userSettings.setPassword("secret");
        int logged = Program.powerLog().length();
        try (Socket socket = new Socket("127.0.0.1", 1984)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("Shutdown");
            assertEquals("Password required", in.readLine());
            out.println("secret");
            assertEquals("unlocked", in.readLine());
            out.println("Lock");
            assertEquals("Lock", in.readLine());
        }
        // Waits for the first entry and then one more second, so a Shutdown that ran by mistake
        // would also be in the log before the exact comparison.
        Program.waitUntil(() -> Program.powerLog().length() > logged, 5);
        Thread.sleep(1000);
        assertEquals("loginctl lock-sessions\n", Program.powerLog().substring(logged));
    }
}
