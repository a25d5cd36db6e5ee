/*
 * Wraps a single Vector that starts empty when an ItemList is created.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import java.util.Vector;

public final class ItemList {

    Vector items;

    public ItemList() {
        items = new Vector();
    }
}
