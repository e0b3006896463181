/*
 * Parses one text command and routes it: a power state change runs now or at a parsed time,
 * "Cancel" drops the scheduled change, and any other line is tried as a media key. Each handled
 * path returns the command's string form, while an unknown line is logged and answered with
 * "error".
 */
package lorlaRia;

import org.apache.log4j.Logger;

/**
 * Carries out a command line from a phone, over the LAN or the online service, and gives the reply line.
 */
public class CommandHandler {
    final static Logger logger = Logger.getLogger(CommandHandler.class);
    private final ShutdownScheduler shutdownScheduler;
    private final ComputerInfo computerInfo;
    private final IComputerShutdowner computerShutdowner;

    public CommandHandler(ShutdownScheduler shutdownScheduler, ComputerInfo computerInfo, UserSettings userSettings, IMessageDisplayer messageDisplayer) {
        this.shutdownScheduler = shutdownScheduler;
        this.computerInfo = computerInfo;
        // The shutdowner is fixed once from the OS name, and any OS not matched as Unix or Linux
        // gets the Windows one.
        if (OSUtils.isUnixOrLinux()) {
            this.computerShutdowner = new ComputerShutdownerLinux(userSettings);
        } else {
            this.computerShutdowner = new ComputerShutdownerWindows(userSettings);
        }
    }

    public String handleCommand(String line) {
        // A split limit of 2 keeps spaces inside the time part, so "X 10 30" gives "X" and "10
        // 30".
        String[] parts = line.split(" ", 2);
        try {
            StateChangeCommand command = StateChangeCommand.fromString(parts[0]);
            if (parts.length > 1) {
                shutdownScheduler.changeComputerOnStateAtScheduledTime(command, DateConverter.convertStringIntoDate(parts[1]));
            } else {
                // With no time given, the change happens now and is told whether the computer is
                // currently locked.
                computerShutdowner.invokeComputerStateChange(command, computerInfo.getComputerState() == ComputerState.LOCKED);
            }
            return command.toString();
        } catch (IllegalArgumentException e) {
            // not a power command
        }
        if (line.equals("Cancel")) {
            shutdownScheduler.cancelComputerStateChange();
            return "Cancel";
        }
        try {
            MediaKey mediaKey = MediaKey.fromString(line);
            MediaKeyTriggerer.triggerMediaKey(mediaKey);
            return mediaKey.toString();
        } catch (IllegalArgumentException e) {
            logger.error("Unknown command: " + line);
            return "error";
        }
    }
}
