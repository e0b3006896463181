/*
 * Starts the JavaFX runtime without opening any window. Implicit exit is turned off so the runtime
 * stays alive with no window shown, which lets other stages open later.
 */
package lorlaRia;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class OffGUI extends Application {
    static final Logger logger = Logger.getLogger(OffGUI.class);

    @Override
    public void start(Stage primaryStage) {
    }

    public void launchGui(String[] args) {
        Platform.setImplicitExit(false);
        launch(args);
    }
}
