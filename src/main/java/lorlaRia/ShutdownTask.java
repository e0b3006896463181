/*
 * A timer task that performs the scheduled state change through a Linux or Windows shutdowner. The
 * operating system decides which one, at the time the task is constructed.
 */
package lorlaRia;

import java.util.TimerTask;

import org.apache.log4j.Logger;

class ShutdownTask extends TimerTask {
    final static Logger logger = Logger.getLogger(ShutdownTask.class);
    private final IComputerShutdowner computerShutdowner;
    private final ShutdownScheduler shutdownScheduler;
    private final ComputerInfo computerInfo;

    final StateChangeCommand desiredPowerState;

    public ShutdownTask(ShutdownScheduler shutdownScheduler, StateChangeCommand desiredPowerState, UserSettings userSettings, ComputerInfo computerInfo) {
        if (OSUtils.isUnixOrLinux()) {
            this.computerShutdowner = new ComputerShutdownerLinux(userSettings);
        } else {
            this.computerShutdowner = new ComputerShutdownerWindows(userSettings);
        }
        this.shutdownScheduler = shutdownScheduler;

        this.desiredPowerState = desiredPowerState;
        this.computerInfo = computerInfo;
    }

    public void run() {
        logger.debug("Timer Task executing...");
        // The recorded schedule is cleared before acting, because the state change may end the
        // process. Any failure is only logged.
        this.shutdownScheduler.cleanUpScheduleState();
        try {
            // The second argument tells the shutdowner whether the machine is currently locked.
            computerShutdowner.invokeComputerStateChange(desiredPowerState, computerInfo.getComputerState() == ComputerState.LOCKED);
        } catch (Exception e) {
            logger.error("Failed to execute task",e);
        }
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }
}
