/*
 * Builds a window that shows an explanatory label above a QR code image generated from the user
 * settings. If generation fails, the error is logged, the label text is replaced with a localized
 * error message, and the image is built from an empty byte array. The window icon is loaded from a
 * resource stored next to the class.
 */
package lorlaRia;

import com.google.zxing.WriterException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class QRCodeView extends Stage {
    final static Logger logger = Logger.getLogger(QRCodeView.class);
    private final Localizer localizer = Localizer.getInstance();

    QRCodeView(UserSettings userSettings) {
        Label label = new Label(localizer.localizedString("qr_code_explanation"));
        // The 480-pixel label width plus the 10-pixel side margins set below fills the
        // 500-pixel-wide scene.
        label.setMaxWidth(480);
        label.setWrapText(true);
        QRCodeGenerator qrCodeGenerator = new QRCodeGenerator(userSettings);
        byte[] imageBytes = new byte[0];
        try {
            imageBytes = qrCodeGenerator.getQRCodeImage();
        } catch (WriterException | IOException e) {
            logger.error("Failed to set image", e);
            label.setText(localizer.localizedString("error") + ": " + e.getLocalizedMessage());
        }
        Image image = new Image(new ByteArrayInputStream(imageBytes));
        //Creating the image view
        ImageView imageView = new ImageView(image);
        VBox root = new VBox();
        root.getChildren().add(label);
        root.getChildren().add(imageView);

        VBox.setMargin(label, new Insets(10, 10, 10, 10));

        // If the resource is missing, requireNonNull throws NullPointerException, which the
        // IOException catch does not handle.
        try (InputStream icon = Objects.requireNonNull(getClass().getResource("OffSysTray.png")).openStream()) {
            this.getIcons().add(new Image(icon));
        } catch (IOException e) {
            logger.error("Failed to set image", e);
        }
        setTitle(localizer.localizedString("qr_code_title"));
        setScene(new Scene(root, 500, 560));
    }

}
