/*
 * Lets an object hand out a single String label through getLabel.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

public interface TextProvider {
   String getLabel();
}
