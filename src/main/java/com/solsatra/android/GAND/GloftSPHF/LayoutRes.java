/*
 * Integer ids for fifteen layouts: package 0x7F, type 0x03, entries 0 to 14 (0x0E).
 */
package com.solsatra.android.GAND.GloftSPHF;

/**
 * Slot numbers don't give the entry: layoutSlot11 is entry 0, layoutSlot01 is entry 4 and
 * layoutSlot15 is entry 5, so match layouts by value, not by name order.
 */
public final class LayoutRes {
    public static final int layoutSlot11 = 0x7F030000;
    public static final int layoutSlot02 = 0x7F030001;
    public static final int layoutSlot03 = 0x7F030002;
    public static final int layoutSlot06 = 0x7F030003;
    public static final int layoutSlot01 = 0x7F030004;
    public static final int layoutSlot15 = 0x7F030005;
    public static final int layoutSlot10 = 0x7F030006;
    public static final int layoutSlot09 = 0x7F030007;
    public static final int layoutSlot04 = 0x7F030008;
    public static final int layoutSlot12 = 0x7F030009;
    public static final int layoutSlot14 = 0x7F03000A;
    public static final int layoutSlot08 = 0x7F03000B;
    public static final int layoutSlot07 = 0x7F03000C;
    public static final int layoutSlot05 = 0x7F03000D;
    public static final int layoutSlot13 = 0x7F03000E;
}
