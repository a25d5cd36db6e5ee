/*
 * Empty final class: no fields, no methods, and no subclasses allowed.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class ReservedHolderB {
}
