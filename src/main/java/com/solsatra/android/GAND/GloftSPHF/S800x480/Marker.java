package com.solsatra.android.GAND.GloftSPHF.S800x480;

/**
 * Marker interface with no methods.
 */
public interface Marker {
}
