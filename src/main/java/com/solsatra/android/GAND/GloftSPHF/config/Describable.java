/*
 * Contract for any type that can supply a text description of itself.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

public interface Describable {
    public abstract String getDescription();
}
