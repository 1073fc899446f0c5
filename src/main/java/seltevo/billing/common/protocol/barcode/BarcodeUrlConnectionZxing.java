package seltevo.billing.common.protocol.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class BarcodeUrlConnectionZxing extends URLConnection {

    private InputStream inputStream;

    public BarcodeUrlConnectionZxing(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        String path = url.getPath();

        //get rid of start "/"
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String code = path;
        int width = -1;
        int height = -1;

        BitMatrix matrix = null;
        try {
            int pos = code.indexOf('/');

            if (pos == -1 || pos > 7) {
                pos = code.indexOf('|');
                if (pos != -1) {
                    System.err.println("ERROR: error deliminter \"|\" in uri " + url);
                }
            }

            if (pos == -1) {
                throw new IOException("barcode: no barcode type in path \"" + path + "\"");
            }

            String codeType = code.substring(0, pos);

            code = code.substring(pos + 1);
            pos = code.indexOf('/');
            if (pos == -1 || pos > 7) {
                pos = code.indexOf('|');
            }
            if (pos != -1) {
                try {
                    String sizes = code.substring(0, pos);
                    String[] widthHeight = sizes.split("x");
                    width = Integer.valueOf(widthHeight[0]);
                    height = Integer.valueOf(widthHeight[1]);
                    code = code.substring(pos + 1);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    // no size prefix, keep defaults
                }
            }

            code = code.replace("<SOH>", "\u0001");

            if (codeType.equalsIgnoreCase("128a") || codeType.equalsIgnoreCase("128")) {
                if (width == -1) {
                    width = 150;
                }

                if (height == -1) {
                    height = 50;
                }
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 5);
                Code128Writer writer = new Code128Writer();
                matrix = writer.encode(code, BarcodeFormat.CODE_128, width, height, hints);
            } else if (codeType.equalsIgnoreCase("EAN-13") || codeType.equalsIgnoreCase("EAN13")) {
                code = code + String.valueOf(calcChecksumEAN13(code));
                if (width == -1) {
                    width = 150;
                }

                if (height == -1) {
                    height = 50;
                }
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 2);
                EAN13Writer writer = new EAN13Writer();
                matrix = writer.encode(code, BarcodeFormat.EAN_13, width, height, hints);
            } else if (codeType.equalsIgnoreCase("EAN-8") || codeType.equalsIgnoreCase("EAN8")) {
                code = code + String.valueOf(calcChecksumEAN8(code));
                if (width == -1) {
                    width = 100;
                }

                if (height == -1) {
                    height = 50;
                }

                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 2);
                EAN8Writer writer = new EAN8Writer();
                matrix = writer.encode(code, BarcodeFormat.EAN_8, width, height, hints);
            } else if (codeType.equalsIgnoreCase("PDF417")) {
                if (width == -1) {
                    width = 150;
                }
                if (height == -1) {
                    height = 50;
                }
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 2);
                hints.put(EncodeHintType.PDF417_COMPACT, false);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                PDF417Writer writer = new PDF417Writer();
                matrix = writer.encode(code, BarcodeFormat.PDF_417, width, height, hints);
            } else if (codeType.equalsIgnoreCase("QR") || codeType.equalsIgnoreCase("QRcode") || codeType.equalsIgnoreCase("QR-code")) {
                if (width == -1) {
                    width = 150;
                }
                if (height == -1) {
                    height = 150;
                }
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 2);
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                QRCodeWriter writer = new QRCodeWriter();
                matrix = writer.encode(code, BarcodeFormat.QR_CODE, width, height, hints);
            } else if (codeType.equalsIgnoreCase("2of5i") || codeType.equalsIgnoreCase("2of5") || codeType.equalsIgnoreCase("ITF")) {
                if (width == -1) {
                    width = 150;
                }
                if (height == -1) {
                    height = 50;
                }
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                hints.put(EncodeHintType.MARGIN, 2);
                ITFWriter writer = new ITFWriter();
                matrix = writer.encode(code, BarcodeFormat.ITF, width, height, hints);
            } else {
                throw new IOException("barcode: unknown type \"" + codeType + "\" in path \"" + path + "\"");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            matrix = generateErrorMatrix();
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
            MatrixToImageWriter.writeToStream(matrix, "gif", bos);

            inputStream = new ByteArrayInputStream(bos.toByteArray());
            connected = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private BitMatrix generateErrorMatrix() {
        final int WIDTH = 50;
        final int HEIGHT = 50;

        BitMatrix output = new BitMatrix(WIDTH, HEIGHT);
        output.setRegion(0, 0, WIDTH, 1);
        output.setRegion(0, HEIGHT - 1, WIDTH, 1);
        output.setRegion(0, 0, 1, HEIGHT);
        output.setRegion(WIDTH - 1, 0, 1, HEIGHT);
        for (int x = 0; x < WIDTH; x++) {
            output.set(x, x);
            output.set(x, HEIGHT - 1 - x);
        }
        return output;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        return inputStream;
    }

    @Override
    public String getContentType() {
        return "image/gif";
    }

    private static int calcChecksumEAN13(String first12digits) {
        final char[] data = first12digits.toCharArray();
        if (data.length != 12) {
            throw new IllegalArgumentException("FIXME");
        }
        return calcChecksumUPC(data);
    }

    private static int calcChecksumEAN8(String first7digits) {
        final char[] data = first7digits.toCharArray();

        if (data.length != 7) {
            throw new IllegalArgumentException("FIXME");
        }
        return calcChecksumUPC(data);
    }

    private static int calcChecksumUPC(char[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] < '0' || data[i] > '9') {
                throw new IllegalArgumentException("FIXME");
            }
        }
        int sum = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            final int digit = data[i] - '0';
            sum += ((data.length - i) % 2 == 1) ? (3 * digit) : digit;
        }
        final int mod = sum % 10;
        return mod == 0 ? 0 : 10 - mod;
    }
}
