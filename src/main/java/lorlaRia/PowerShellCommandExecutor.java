package lorlaRia;

import org.apache.log4j.Logger;

public class PowerShellCommandExecutor {

    private static final Logger logger = Logger.getLogger(PowerShellCommandExecutor.class);

    /**
     * Runs Stop-Computer or Restart-Computer through PowerShell and waits for it. Throws when PowerShell fails,
     * so that the caller can fall back to shutdown.exe.
     */
    public void execute(StateChangeCommand desiredPowerState, boolean force) throws Exception {
        String cmdlet;
        switch (desiredPowerState) {
            case SHUTDOWN:
                cmdlet = "Stop-Computer";
                break;
            case RESTART:
                cmdlet = "Restart-Computer";
                break;
            default:
                throw new IllegalArgumentException("No PowerShell command for " + desiredPowerState);
        }
        if (force) {
            cmdlet += " -Force";
        }
        logger.debug("Executing powershell command: " + cmdlet);
        Process process = new ProcessBuilder("powershell.exe", "-Command", cmdlet).inheritIO().start();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("PowerShell exited with code " + exitCode);
        }
    }
}
