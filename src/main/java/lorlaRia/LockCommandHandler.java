/*
 * Locks the workstation by running rundll32 against user32.dll's LockWorkStation.
 */
package lorlaRia;

import java.io.IOException;

public class LockCommandHandler {

    static void lockWorkstation() throws IOException {
        CommandExecutor commandExecutor = new CommandExecutor();
        commandExecutor.executeCommand("rundll32.exe user32.dll,LockWorkStation");
    }
}
