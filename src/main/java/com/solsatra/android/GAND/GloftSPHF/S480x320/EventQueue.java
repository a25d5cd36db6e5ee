/*
 * Wraps one package-visible Vector that callers fill and read directly.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import java.util.Vector;

public final class EventQueue {
   Vector events = new Vector();
}
