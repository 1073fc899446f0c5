import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Writes the GIF of a barcode: URL to a file: BarcodeToFile barcode:/QR/Hello hello.gif
 */
public class BarcodeToFile {

    public static void main(String[] args) throws Exception {
        // Opening a barcode: URL needs -Djava.protocol.handler.pkgs set, or new URL throws
        // MalformedURLException.
        try (InputStream in = new URL(args[0]).openStream()) {
            Files.copy(in, Paths.get(args[1]), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
