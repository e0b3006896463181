/*
 * Drives the password dialog and the QR code view on the JavaFX thread, and decodes the QR image
 * to check the pairing data it carries. JavaFX is started once for the class with implicit exit
 * off, so closing a window does not end the platform between tests. Every UI step goes through
 * onFxThread, which runs it on the FX thread and hands its failures back to the test thread.
 */
package lorlaRia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.image.ImageView;

import lorlaRia.res.Localizer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display (.ci/tests starts Xvfb). */
class DialogsTest {
    private final Program program = new Program();
    private final Localizer localizer = Localizer.getInstance();

    @BeforeAll
    static void startJavaFx() {
        // Without this, closing the last window would stop JavaFX, and later runLater actions
        // would never run.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    /**
     * Blocks the test until the action finishes. A failure inside comes back from get wrapped in
     * an ExecutionException, and after 20 seconds the wait ends with a TimeoutException.
     */
    private static void onFxThread(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    /**
     * Finds a button by its localized label, so the test follows the current locale; it throws
     * when no button has that label.
     */
    private Button button(PasswordEntry entry, String key) {
        for (Node node : entry.getScene().getRoot().lookupAll(".button")) {
            if (((Button) node).getText().equals(localizer.localizedString(key))) {
                return (Button) node;
            }
        }
        throw new AssertionError("no button " + key);
    }

    @Test
    void passwordDialogSetsAndDeletesThePassword() throws Exception {
        program.userSettings.removePassword();
        onFxThread(() -> {
            PasswordEntry entry = new PasswordEntry(program.userSettings);
            entry.show();
            ((PasswordField) entry.getScene().getRoot().lookup(".password-field")).setText("secret");
            // Firing the set button stores the typed password in the settings at once, without
            // closing the dialog.
            button(entry, "password_entry_set_password").fire();
            assertEquals("secret", program.userSettings.getPassword());

            // The delete button is visible only while a password is set and hides again once it is
            // deleted.
            Button delete = button(entry, "password_entry_delete_password");
            assertTrue(delete.isVisible());
            delete.fire();
            assertFalse(program.userSettings.getIsPasswordSet());
            assertFalse(delete.isVisible());
            entry.close();
        });
    }

    @Test
    void qrCodeCarriesThePairingOfThisComputer() throws Exception {
        byte[] png = new QRCodeGenerator(program.userSettings).getQRCodeImage();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // Decodes the PNG with ZXing, reading it as a phone camera would.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
        JsonObject pairing = JsonParser.parseString(text).getAsJsonObject();
        assertEquals(program.userSettings.getComputerId(), pairing.get("computerId").getAsString());
        assertEquals(program.userSettings.getAccessToken(), pairing.get("accessToken").getAsString());

        onFxThread(() -> {
            QRCodeView view = new QRCodeView(program.userSettings);
            view.show();
            // Equal widths show that the view displays an image of the generated size.
            assertEquals(image.getWidth(), ((ImageView) view.getScene().getRoot().lookup(".image-view")).getImage().getWidth());
            view.close();
        });
    }
}
