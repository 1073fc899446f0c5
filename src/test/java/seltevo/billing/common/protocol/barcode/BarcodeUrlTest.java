package seltevo.billing.common.protocol.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Opens barcode: URLs as a caller does; the handler is registered by java.protocol.handler.pkgs (see pom.xml).
 */
class BarcodeUrlTest {

    @Test
    void qrCodeDecodesBackAtDefaultOrAskedSize() throws Exception {
        assertEquals("image/gif", new URL("barcode:/QR/Hello").openConnection().getContentType());
        BufferedImage image = image("barcode:/QR/Hello");
        assertEquals("150x150 Hello", size(image) + " " + decode(image));
        image = image("barcode:/QR-code/300x200/Hello");
        assertEquals("300x200 Hello", size(image) + " " + decode(image));
    }

    @Test
    void everyTypeEncodesItsContent() throws Exception {
        String[][] cases = {
            {"128", "ABC-123", "ABC-123"}, {"128a", "ABC", "ABC"},
            {"EAN13", "400638133393", "4006381333931"}, {"EAN-13", "400638133393", "4006381333931"},
            {"EAN8", "9638507", "96385074"}, {"EAN-8", "9638507", "96385074"},
            {"QRcode", "Hi", "Hi"}, {"ITF", "12345678", "12345678"},
            {"2of5", "12345678", "12345678"}, {"2of5i", "12345678", "12345678"},
        };
        for (String[] c : cases) {
            BufferedImage image = image("barcode:/" + c[0] + "/240x90/" + c[1]);
            assertEquals("240x90 " + c[2], size(image) + " " + decode(image), c[0]);
        }
        assertEquals("Hello", decode(image("barcode:/PDF417/300x100/Hello")));
    }

    @Test
    void sohAndOldDelimiter() throws Exception {
        assertEquals("A\u0001B", decode(image("barcode:/QR|A<SOH>B")));
    }

    @Test
    void errorsGiveErrorImage() throws Exception {
        for (String url : new String[]{"barcode:/XX/1", "barcode:/nothing", "barcode:/EAN13/123"}) {
            assertEquals("50x50", size(image(url)), url);
        }
    }

    private static BufferedImage image(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in);
        }
    }

    private static String size(BufferedImage image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    private static String decode(BufferedImage image) throws Exception {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
        return new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
