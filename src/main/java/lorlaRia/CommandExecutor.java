package lorlaRia;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandExecutor {

    private static final Logger logger = Logger.getLogger(CommandExecutor.class);

    /**
     * Starts the command and returns without waiting for it to finish.
     */
    public void executeCommand(String command) throws IOException {
        logger.debug("Executing command: " + command);
        Runtime.getRuntime().exec(command);
    }
}
