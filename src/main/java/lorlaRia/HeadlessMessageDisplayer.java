/*
 * Message displayer for runs without a UI: popups are only written to the debug log.
 */
package lorlaRia;

import org.apache.log4j.Logger;

public class HeadlessMessageDisplayer implements IMessageDisplayer {

    static final Logger logger = Logger.getLogger(HeadlessMessageDisplayer.class);

    @Override
    public void displayPopup(String message) {
        logger.debug("Not displayed message: " + message);
    }

    @Override
    public void displayPopup(String heading, String message) {
        logger.debug("Not displayed title: " + heading + ", message: " + message);
    }
}
