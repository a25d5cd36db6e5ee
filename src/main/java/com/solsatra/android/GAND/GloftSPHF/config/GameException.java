/*
 * Checked exception that carries a message; the Throwable constructor keeps only the cause's
 * message, not the cause itself, so the cause's stack trace is lost.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;

public final class GameException extends Exception {
    public GameException(String message) {
        super(message);
    }

    public GameException(Throwable cause) {
        super(cause.getMessage());
    }

    public static final InputStream openResource(Class cls, String name) {
        return com.solsatra.android.startup.DeviceIdProvider.getResourceAsStream(name);
    }
}
