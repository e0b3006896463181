/*
 * Starts the Windows Bonjour service by running net start through CommandExecutor, without
 * waiting.
 */
package lorlaRia;

import java.io.IOException;

public class BonjourController {

    /**
     * Starts Windows' Bonjour service.
     */
    public void startBonjour() throws IOException {
        new CommandExecutor().executeCommand("net start \"Bonjour Service\"");
    }
}
