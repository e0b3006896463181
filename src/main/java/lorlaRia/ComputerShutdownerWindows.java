/*
 * Carries out a requested power change on Windows after a 500 ms delay, on the thread of a
 * one-shot Timer, so the caller returns at once. Shutdown and restart go through the PowerShell
 * executor first and fall back to shutdown.exe if it throws. Sleep, hibernate and lock run fixed
 * commands straight away. The stored force setting and the force argument together decide forcing
 * for shutdown and restart, while hibernate reads only the stored setting.
 */
package lorlaRia;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ComputerShutdownerWindows implements IComputerShutdowner {

    private static final Logger logger = Logger.getLogger(ComputerShutdownerWindows.class);

    private final UserSettings userSettings;

    public ComputerShutdownerWindows(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Each call creates its own Timer, so two quick calls schedule two independent tasks.
     */
    @Override
    public void invokeComputerStateChange(final StateChangeCommand desiredPowerState, final Boolean force) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                logger.debug("Firing command to " + desiredPowerState);
                CommandExecutor commandExecutor = new CommandExecutor();
                PowerShellCommandExecutor powerShellCommandExecutor = new PowerShellCommandExecutor();
                try
                {
                    // The PowerShell executor is tried only for SHUTDOWN and RESTART; other states
                    // never reach it, and unlisted states do nothing.
                    switch (desiredPowerState) {
                        case SHUTDOWN :
                            try {
                                // Forcing is on if either the stored setting or the argument is
                                // true. A null force with the stored setting false fails when
                                // unboxed, and because that happens inside this try it also falls
                                // through to the legacy command.
                                powerShellCommandExecutor.execute(desiredPowerState, userSettings.getIsForceShutdown() || force);
                            } catch (Exception exception) {
                                logger.error("Failed to execute powershell. Trying with legacy method instead", exception);
                                // The legacy command ignores the force argument and picks its
                                // delay from the stored setting alone: 3 seconds when set, 0
                                // otherwise.
                                if (userSettings.getIsForceShutdown()) {
                                    commandExecutor.executeCommand("shutdown.exe -s -t 03");
                                } else {
                                    commandExecutor.executeCommand("shutdown.exe -s -t 00");
                                }
                            }
                            break;
                        case RESTART :
                            try {
                                powerShellCommandExecutor.execute(desiredPowerState, userSettings.getIsForceShutdown() || force);
                            } catch (Exception exception) {
                                logger.error("Failed to execute powershell. Trying with legacy method instead", exception);
                                if (userSettings.getIsForceShutdown()) {
                                    commandExecutor.executeCommand("shutdown.exe -r -t 03");
                                } else {
                                    commandExecutor.executeCommand("shutdown.exe -r -t 00");
                                }
                            }
                            break;
                        case SLEEP :
                            // With the hibernation-avoiding setting on, PowerShell loads
                            // SetSuspendState from Powrprof.dll and calls it with all three flags
                            // false; otherwise rundll32 calls the same entry point.
                            if (userSettings.getIsAvoidHibernation()) {
                                commandExecutor.executeCommand("powershell.exe -C \"$m='[DllImport(\\\"Powrprof.dll\\\",SetLastError=true)]static extern bool SetSuspendState(bool hibernate,bool forceCritical,bool disableWakeEvent);public static void PowerSleep(){SetSuspendState(false,false,false); }';add-type -name Import -member $m -namespace Dll; [Dll.Import]::PowerSleep();\"");
                            } else {
                                commandExecutor.executeCommand("rundll32.exe powrprof.dll,SetSuspendState 0,1,0");
                            }
                            break;
                        case HIBERNATE :
                            if (userSettings.getIsForceShutdown()) {
                                commandExecutor.executeCommand("shutdown /h /f");
                            } else {
                                commandExecutor.executeCommand("shutdown /h");
                            }
                            break;
                        case LOCK:
                            LockCommandHandler.lockWorkstation();
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    logger.error("Failed to invoke command", e);
                }
                // Cancelling here ends the Timer's background thread once the single task has run.
                timer.cancel();
            }
        };
        timer.schedule(task, 500);

    }
}
