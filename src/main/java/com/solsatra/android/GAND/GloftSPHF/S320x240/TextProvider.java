/*
 * A single-method contract for any object that can return a string when asked.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

public interface TextProvider {
   String getText();
}
