/*
 * Holds an id, type and text; toString returns just the text.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

public final class NamedItem {

    public int id;
    public String text;
    public int type;

    @Override
    public final String toString() {
        return text;
    }
}
