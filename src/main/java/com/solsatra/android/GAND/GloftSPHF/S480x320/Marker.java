/*
 * Declares no members; implementing it only tags a class with this type.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

public interface Marker {
}
