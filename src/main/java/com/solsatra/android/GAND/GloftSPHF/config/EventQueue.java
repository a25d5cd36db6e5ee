/*
 * Wraps one Vector of items that code in the package can reach; it adds no logic of its own.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.util.Vector;

public final class EventQueue {
    Vector items = new Vector();
}
