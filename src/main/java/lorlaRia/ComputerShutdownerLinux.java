/*
 * Turns a requested power state into a systemctl or loginctl command and runs it half a second
 * later on a one-shot Timer thread, so the caller returns before the command starts. Forcing
 * applies only to poweroff and reboot, and only when the argument or the user's force-shutdown
 * setting is true; the other states ignore it.
 */
package lorlaRia;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ComputerShutdownerLinux implements IComputerShutdowner {

    private static final Logger logger = Logger.getLogger(ComputerShutdownerLinux.class);

    private final UserSettings userSettings;

    public ComputerShutdownerLinux(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public void invokeComputerStateChange(final StateChangeCommand desiredPowerState, final Boolean force) {
        // A new Timer for each call; its task cancels it after firing, which ends that timer's
        // thread.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                logger.debug("Firing command to " + desiredPowerState);
                CommandExecutor commandExecutor = new CommandExecutor();
                // Example: setting false and force false give an empty option and plain "systemctl
                // poweroff"; either one true gives "systemctl poweroff -i", where -i tells
                // systemctl to ignore inhibitors.
                String forceOption = (userSettings.getIsForceShutdown() || force) ? " -i" : "";
                try {
                    switch (desiredPowerState) {
                        case SHUTDOWN:
                            commandExecutor.executeCommand("systemctl poweroff" + forceOption);
                            break;
                        case RESTART:
                            commandExecutor.executeCommand("systemctl reboot" + forceOption);
                            break;
                        case SLEEP:
                            commandExecutor.executeCommand("systemctl suspend");
                            break;
                        case HIBERNATE:
                            commandExecutor.executeCommand("systemctl hibernate");
                            break;
                        case LOCK:
                            commandExecutor.executeCommand("loginctl lock-sessions");
                            break;
                        // Any other state runs no command.
                        default:
                            break;
                    }
                } catch (IOException e) {
                    logger.error("Failed to invoke command", e);
                }
                timer.cancel();
            }
        };
        // The 500 ms delay comes before every command.
        timer.schedule(task, 500);
    }
}
