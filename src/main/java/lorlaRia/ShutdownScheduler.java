/*
 * Schedules one pending state change command, plus a warning popup fifteen seconds before it, on a
 * single Timer. Scheduling cancels any previous schedule first, records the command on
 * ComputerInfo and shows a popup, so ComputerInfo reflects what is pending. Cancelling stops the
 * timer's tasks and clears the recorded command. The two methods that change the schedule are
 * synchronized on the scheduler.
 */
package lorlaRia;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.apache.log4j.Logger;

public class ShutdownScheduler {
    final static Logger logger = Logger.getLogger(ShutdownScheduler.class);
    private final ComputerInfo computerInfo;
    private final UserSettings userSettings;
    private IMessageDisplayer messageDisplayer;
    private Timer shutdownTimer;
    private ShutdownTask shutdownTimerTask;
    private ShutdownWarningTask shutdownWarningTimerTask;
    public ShutdownScheduler(ComputerInfo computerInfo, UserSettings userSettings) {
        this.computerInfo = computerInfo;
        this.userSettings = userSettings;
    }

    public StateChangeCommand getDesiredPowerState() {
        // The task field is cleared only by cancelComputerStateChange, so after the task has run
        // this still returns its command.
        if (this.shutdownTimerTask != null) {
            return this.shutdownTimerTask.desiredPowerState;
        } else {
            return null;
        }
    }

    public Date getScheduledExecutionDate() {
        if (this.shutdownTimerTask != null) {
            return new Date(this.shutdownTimerTask.scheduledExecutionTime());
        } else {
            return null;
        }
    }

    public void setMessageDisplayer(IMessageDisplayer messageDisplayer) {
        this.messageDisplayer = messageDisplayer;
    }

    public synchronized void cancelComputerStateChange() {
        if (this.shutdownTimerTask != null) {
            if (this.shutdownTimer != null) {
                this.shutdownTimerTask.cancel();
                this.shutdownTimer.purge();
                // Cancelling the Timer ends its thread and drops the warning task still queued on
                // it. A cancelled Timer cannot be reused, so each new schedule creates a fresh
                // one.
                this.shutdownTimer.cancel();
                this.shutdownTimerTask = null;
                this.shutdownTimer  = null;
                if (this.shutdownWarningTimerTask != null){
                    this.shutdownWarningTimerTask.cancel();
                    this.shutdownWarningTimerTask = null;
                }
                logger.debug("Timer Cancelled");
            }
        }
        // This clean-up runs even when nothing was scheduled, so the recorded command is cleared
        // on every call.
        this.cleanUpScheduleState();
    }

    /**
     * Changes Computer state at scheduled time
     * @param desiredPowerState What do you want to do to the computer?
     * @param scheduledExecutionDate Scheduled date to do execute this command
     */
    public synchronized void changeComputerOnStateAtScheduledTime(StateChangeCommand desiredPowerState, Date scheduledExecutionDate) {
        this.cancelComputerStateChange();
        logger.debug("Schedule set");
        ScheduledCommand scheduledCommand = new ScheduledCommand(desiredPowerState,scheduledExecutionDate);
        this.computerInfo.setScheduledCommand(scheduledCommand);
        // messageDisplayer must be set before this call, because it is used here without a null
        // check.
        messageDisplayer.displayPopup(scheduledCommand.toLocalizedString());

        // Schedule the main state change task to execute at the scheduled time
        this.shutdownTimer  = new Timer();
        this.shutdownTimerTask = new ShutdownTask(this, desiredPowerState, this.userSettings, this.computerInfo);
        // If the date is already in the past, Timer runs the task immediately.
        this.shutdownTimer.schedule(this.shutdownTimerTask, scheduledExecutionDate);

        // Schedule a pre-notification timer with a slight lead-time before the final state change
        Calendar cal = Calendar.getInstance();
        cal.setTime(scheduledExecutionDate);
        // For a command at 22:00:00, the warning is due at 21:59:45. If that moment has already
        // passed, Timer shows the warning at once.
        cal.add(Calendar.SECOND, -15);
        Date dateFifteenSecondsEarlier = cal.getTime();
        this.shutdownWarningTimerTask = new ShutdownWarningTask(this.messageDisplayer,desiredPowerState);
        this.shutdownTimer.schedule(this.shutdownWarningTimerTask,dateFifteenSecondsEarlier);
    }

    public void cleanUpScheduleState() {
        computerInfo.setScheduledCommand(null);
    }
}
