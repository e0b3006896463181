/*
 * Checks that the layout LoggerConfigurer puts on the root logger's first appender prefixes each
 * line with [PreLogin] while the prelogin flag is set, and drops the prefix once the flag is
 * cleared. The flag belongs to a shared singleton, so it is reset in finally.
 */
package lorlaRia;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PreLoginLogTest {

    @Test
    void preLoginInstanceMarksItsLogLines() {
        new LoggerConfigurer();
        Logger root = Logger.getRootLogger();
        Layout layout = ((org.apache.log4j.Appender) root.getAllAppenders().nextElement()).getLayout();
        // One DEBUG event is formatted three times, so only the flag changes between the checks.
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), root, Level.DEBUG, "hello", null);
        try {
            PreLoginController.getInstance().setIsPreLogin(true);
            assertTrue(layout.format(event).startsWith("[PreLogin] "));
            assertTrue(layout.format(event).endsWith("hello" + System.lineSeparator()));
        } finally {
            PreLoginController.getInstance().setIsPreLogin(false);
        }
        // After the reset, the prefix must not appear anywhere in the line.
        assertEquals(-1, layout.format(event).indexOf("[PreLogin]"));
    }
}
