/*
 * One dimension resource id: package 0x7F, type 0x09, entry 0.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class DimenRes {
    public static final int dimenSlot01 = 0x7F090000;
}
