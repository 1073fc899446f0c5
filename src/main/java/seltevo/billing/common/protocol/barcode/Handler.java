/*
 * Serves barcode: URLs by creating a new BarcodeUrlConnectionZxing for each URL that is opened.
 */
package seltevo.billing.common.protocol.barcode;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for "barcode:" URLs, found through -Djava.protocol.handler.pkgs=seltevo.billing.common.protocol.
 */
public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new BarcodeUrlConnectionZxing(u);
    }
}
