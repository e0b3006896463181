/*
 * Builds a JavaFX window for setting, changing and deleting the password held in UserSettings. The
 * controls are created once in the constructor. The save and delete handlers write to UserSettings
 * and then call updateForPasswordSet. That method switches the button between its set and change
 * captions, and shows or hides the password-set label, separator and delete button according to
 * what UserSettings reports afterwards.
 */
package lorlaRia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class PasswordEntry extends Stage {
    final static Logger logger = Logger.getLogger(PasswordEntry.class);
    private final Localizer localizer = Localizer.getInstance();
    private final Label passwordSetLabel;
    private final Button deletePasswordButton;
    private final Separator separator = new Separator();
    private final PasswordField passwordField;
    private final Button savePasswordButton;

    public PasswordEntry(UserSettings userSettings) {
        Label passwordExplanationLabel = new Label(localizer.localizedString("password_entry_explanation"));
        // 320 leaves room for the label's 10-pixel left and right margins inside the 340-wide box.
        passwordExplanationLabel.setMaxWidth(320);
        passwordExplanationLabel.setWrapText(true);
        passwordSetLabel = new Label(localizer.localizedString("password_entry_password_set"));
        deletePasswordButton = new Button(localizer.localizedString("password_entry_delete_password"));
        // Deleting refreshes the controls from getIsPasswordSet() rather than assuming false. The
        // field text is left as it was.
        EventHandler<ActionEvent> deletePasswordEvent = e -> {
            userSettings.removePassword();
            updateForPasswordSet(userSettings.getIsPasswordSet());
        };
        deletePasswordButton.setOnAction(deletePasswordEvent);
        passwordField = new PasswordField();
        passwordField.setPromptText(localizer.localizedString("password_entry_prompt"));
        savePasswordButton = new Button(localizer.localizedString("password_entry_set_password"));
        EventHandler<ActionEvent> savePasswordEvent = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // An empty field is ignored here, so this button never stores an empty password;
                // removal happens only through the delete button.
                if (passwordField.getText().length() == 0) {
                    return;
                }
                // The information alert appears only when replacing an existing password, not on
                // first set. show() does not block, so the save below goes ahead while the alert
                // is open.
                if (userSettings.getIsPasswordSet()) {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setHeaderText(localizer.localizedString("password_entry_password_changed"));
                    alert.setTitle(localizer.localizedString("password_entry_password_changed"));

                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

                    try {
                        // Gives the alert window the same icon as this stage. A failed read is
                        // logged and the alert still shows.
                        stage.getIcons().add(new Image(Objects.requireNonNull(this.getClass().getResource("OffSysTray.png")).openStream()));
                    }
                    catch (IOException ex) {
                        logger.error("Unable to set image", ex);
                    }
                    alert.show();
                }

                userSettings.setPassword(passwordField.getText());
                updateForPasswordSet(userSettings.getIsPasswordSet());
            }
        };
        savePasswordButton.setOnAction(savePasswordEvent);

        VBox vBox = new VBox();
        vBox.setSpacing(5);
        vBox.setPrefSize(340, 200);
        VBox.setMargin(passwordExplanationLabel, new Insets(5, 10, 0,10));
        VBox.setMargin(passwordField, new Insets(5, 10, 0, 10));
        VBox.setMargin(savePasswordButton, new Insets(0,10, 0, 10));
        VBox.setMargin(separator, new Insets(10, 10,10, 10));
        VBox.setMargin(passwordSetLabel, new Insets(0, 10, 0, 10));
        VBox.setMargin(deletePasswordButton, new Insets(0,10, 0, 10));

        vBox.getChildren().addAll(passwordExplanationLabel, passwordField, savePasswordButton, separator, passwordSetLabel, deletePasswordButton);
        // Prefills the field with the stored password so it can be edited or saved again.
        passwordField.setText(userSettings.getPassword());
        // With no password stored, the label, separator and delete button start hidden and the
        // button reads as set-password.
        updateForPasswordSet(userSettings.getIsPasswordSet());

        // try-with-resources closes the icon stream. Only read failures are caught here; a missing
        // resource throws from requireNonNull instead.
        try (InputStream icon = Objects.requireNonNull(this.getClass().getResource("OffSysTray.png")).openStream()) {
            this.getIcons().add(new Image(icon));
        }
        catch (IOException e) {
            logger.error("Failed to get dock image", e);
        }

        this.setTitle(localizer.localizedString("password_entry_title"));
        this.setScene(new Scene(vBox, 340, 200));
    }

    /**
     * Only visibility changes, so hidden controls keep their place in the VBox and the layout does
     * not shift between the two states.
     */
    private void updateForPasswordSet(Boolean isPasswordSet) {
        if (isPasswordSet) {
            passwordSetLabel.setVisible(true);
            deletePasswordButton.setVisible(true);
            separator.setVisible(true);
            savePasswordButton.setText(localizer.localizedString("password_entry_change_password"));
        }
        else {
            passwordSetLabel.setVisible(false);
            deletePasswordButton.setVisible(false);
            separator.setVisible(false);
            savePasswordButton.setText(localizer.localizedString("password_entry_set_password"));
        }
    }
}
