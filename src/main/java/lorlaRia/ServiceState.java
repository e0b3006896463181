/*
 * A serializable snapshot of the keep-awake, force-shutdown and avoid-hibernation flags plus the
 * current scheduled command, which may be null. Every field is final and set once.
 */
package lorlaRia;

import java.io.Serializable;

public class ServiceState implements Serializable {
    final Boolean isKeepAwakeEnabled;
    final Boolean isForceShutdownEnabled;
    final Boolean isAvoidHibernationEnabled;
    final ScheduledCommand scheduledCommand;

    public ServiceState(Boolean isKeepAwakeEnabled, Boolean isForceShutdownEnabled, Boolean isAvoidHibernationEnabled, ScheduledCommand scheduledCommand) {
        this.isKeepAwakeEnabled = isKeepAwakeEnabled;
        this.isForceShutdownEnabled = isForceShutdownEnabled;
        this.isAvoidHibernationEnabled = isAvoidHibernationEnabled;
        this.scheduledCommand = scheduledCommand;
    }
}
