/*
 * Lists the power and session commands the program can schedule. Each can be converted to and from
 * its English name, and its localized name can be looked up.
 */
package lorlaRia;

import lorlaRia.res.Localizer;

public enum StateChangeCommand {
    SHUTDOWN,RESTART,SLEEP,HIBERNATE,LOCK;

    /**
     * Matching is exact and case-sensitive: Shutdown gives SHUTDOWN, while shutdown or any other
     * text throws IllegalArgumentException. The accepted names are the same strings toString
     * returns, so toString output parses back to the same constant.
     */
    static StateChangeCommand fromString(String string) throws IllegalArgumentException {
        if (string.equals("Shutdown")) {
            return SHUTDOWN;
        } else if (string.equals("Restart")) {
            return RESTART;
        } else if (string.equals("Sleep")) {
            return SLEEP;
        } else if (string.equals("Hibernate")) {
            return HIBERNATE;
        } else if (string.equals("Lock")) {
            return LOCK;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public String toString() {
        return switch (this) {
            case SHUTDOWN -> "Shutdown";
            case RESTART -> "Restart";
            case SLEEP -> "Sleep";
            case HIBERNATE -> "Hibernate";
            case LOCK -> "Lock";
            // No current constant reaches this branch.
            default -> throw new IllegalStateException("Unexpected value: " + this);
        };
    }

    public String toLocalizedString() {
        return switch (this) {
            case SHUTDOWN -> Localizer.getInstance().localizedString("state_command_shutdown");
            case RESTART -> Localizer.getInstance().localizedString("state_command_restart");
            case SLEEP -> Localizer.getInstance().localizedString("state_command_sleep");
            case HIBERNATE -> Localizer.getInstance().localizedString("state_command_hibernate");
            case LOCK -> Localizer.getInstance().localizedString("state_command_lock");
            default -> throw new IllegalStateException("Unexpected value: " + this);
        };
    }
}
