/*
 * Loads close_button.png from this class's package on the classpath once, when the class
 * initializes, and keeps its bytes in array. A read error becomes an IllegalStateException, so
 * class initialization fails.
 */
package com.pelvevan.sdk.richmedia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The close button's PNG, read from close_button.png beside this class.
 */
class CloseButton {
    static final byte[] array = read();

    private static byte[] read() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = CloseButton.class.getResourceAsStream("close_button.png");
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("close_button.png unreadable", e);
        }
        return out.toByteArray();
    }
}
