package lorlaRia;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Modifies the normal log4j PatternLayout class's format function to include a line if prelogin controller reports
 * that the instance of lorlaRia is a prelogin instance.
 */

public class CustomLog4JPatternLayout extends PatternLayout {

    @Override
    public String format (LoggingEvent logEvent) {

        String prefix = "";

        // This is checked on every log event, so the prefix follows the current pre-login state
        // line by line.
        if (PreLoginController.getInstance().getIsPreLogin()) {
            prefix = "[PreLogin] ";
        }

        return prefix + super.format(logEvent);
    }
}
