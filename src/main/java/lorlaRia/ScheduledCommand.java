/*
 * Pairs a state change command with the date it should run, and formats the pair as an English or
 * localized sentence for display. Equality compares the command constant by identity and the date
 * by value.
 */
package lorlaRia;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import lorlaRia.res.Localizer;

public class ScheduledCommand implements Serializable {
    final StateChangeCommand shutdownType;
    final Date shutdownTime;

    public ScheduledCommand(StateChangeCommand shutdownType, Date shutdownTime) {
        this.shutdownType = shutdownType;
        this.shutdownTime = shutdownTime;
    }

    @Override
    public String toString() {
        String dateString = DateConverter.convertDateIntoTrayString(shutdownTime);
        return "This computer is set to " + this.shutdownType.toString().toLowerCase() + " at " + dateString;
    }

    public String toLocalizedString() {
        String dateString = DateConverter.convertDateIntoTrayString(shutdownTime);
        // The localized template receives two arguments: the lowercased command name, e.g.
        // shutdown, and then the tray date string.
        return Localizer.getInstance()
                .localizedString("schedule_description", new Object[]{this.shutdownType.toLocalizedString().toLowerCase(), dateString});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduledCommand scheduledCommand = (ScheduledCommand) o;
        return shutdownType == scheduledCommand.shutdownType && Objects.equals(shutdownTime, scheduledCommand.shutdownTime);
    }
}
