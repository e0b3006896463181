/*
 * Builds the pairing QR code as PNG bytes. The computer ID and access token from UserSettings go
 * into a map, which Gson serializes to JSON, ZXing encodes as a matrix, and which is written as a
 * PNG into memory.
 */
package lorlaRia;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The QR code that a phone scans to pair with this computer.
 */
public class QRCodeGenerator {
    private static final int size = 480;
    private final UserSettings userSettings;

    public QRCodeGenerator(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Settings are read on each call, so the image reflects the current ID and token, and the PNG
     * is 480 pixels square.
     */
    public byte[] getQRCodeImage() throws WriterException, IOException {
        Map<String, String> pairing = new HashMap<>();
        pairing.put("computerId", userSettings.getComputerId());
        pairing.put("accessToken", userSettings.getAccessToken());
        BitMatrix bitMatrix = new QRCodeWriter().encode(new Gson().toJson(pairing), BarcodeFormat.QR_CODE, size, size);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);
        return pngOutputStream.toByteArray();
    }
}
