/*
 * Checked exception built from a message or a cause, plus a static helper that opens a named
 * resource stream through DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import com.solsatra.android.platform.DeviceIdProvider;

import java.io.InputStream;

public final class ResourceException extends Exception {
    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(Throwable cause) {
        // Keeps only the cause's message, not the cause itself; a null cause throws
        // NullPointerException.
        super(cause.getMessage());
    }

    public static final InputStream openResource(Class callerClass, String name) {
        return DeviceIdProvider.getResourceAsStream(name);
    }
}
