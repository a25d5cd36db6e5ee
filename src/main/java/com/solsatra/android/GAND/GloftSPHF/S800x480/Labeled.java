/*
 * Declares one method, getLabel, through which implementers expose a text label.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

public interface Labeled {
    String getLabel();
}
