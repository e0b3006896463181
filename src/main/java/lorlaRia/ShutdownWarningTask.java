/*
 * A timer task that shows a localized popup warning of the upcoming command, naming the command in
 * lowercase.
 */
package lorlaRia;

import java.util.TimerTask;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

/**
 * A timer task that notifies user before a shutdown/restart/sleep/hibernate action
 */
class ShutdownWarningTask extends TimerTask {
    final static Logger logger = Logger.getLogger(ShutdownWarningTask.class);
    final IMessageDisplayer messageDisplayer;
    final StateChangeCommand desiredPowerState;

    public ShutdownWarningTask(IMessageDisplayer messageDisplayer,StateChangeCommand desiredPowerState) {
        this.messageDisplayer = messageDisplayer;
        this.desiredPowerState = desiredPowerState;
    }

    public void run() {
        logger.debug("Warning timer Task executing...");
        // Every exception is caught here because one escaping run would end the shared Timer's
        // thread. The state change task queued later on that Timer would then never run.
        try {
            String message = Localizer.getInstance().localizedString("pre_command_warning", new Object[]{desiredPowerState.toLocalizedString().toLowerCase()});
            messageDisplayer.displayPopup(message);
        } catch (Exception e) {
            logger.error("Failed to display popup on GUI",e);
        }
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }
}
