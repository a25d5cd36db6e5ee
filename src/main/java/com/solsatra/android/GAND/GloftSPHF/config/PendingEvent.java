/*
 * Simple record of an id, a type and a text; toString returns only the text, which can be null.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

public final class PendingEvent {
    public int id;
    public int type;
    public String text;

    @Override
    public final String toString() {
        return text;
    }
}
