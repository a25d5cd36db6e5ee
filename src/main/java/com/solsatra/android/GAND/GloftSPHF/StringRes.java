/*
 * Integer ids for 38 string resources: package 0x7F, type 0x05, entries 0 to 0x25 (37).
 */
package com.solsatra.android.GAND.GloftSPHF;

/**
 * Slot numbers don't follow entries: stringSlot24 is entry 0, so find a string by its hex value,
 * not by its name.
 */
public final class StringRes {
    public static final int stringSlot24 = 0x7F050000;
    public static final int stringSlot16 = 0x7F050001;
    public static final int stringSlot26 = 0x7F050002;
    public static final int stringSlot37 = 0x7F050003;
    public static final int stringSlot17 = 0x7F050004;
    public static final int stringSlot25 = 0x7F050005;
    public static final int stringSlot19 = 0x7F050006;
    public static final int stringSlot15 = 0x7F050007;
    public static final int stringSlot20 = 0x7F050008;
    public static final int stringSlot27 = 0x7F050009;
    public static final int stringSlot30 = 0x7F05000A;
    public static final int stringSlot18 = 0x7F05000B;
    public static final int stringSlot14 = 0x7F05000C;
    public static final int stringSlot06 = 0x7F05000D;
    public static final int stringSlot29 = 0x7F05000E;
    public static final int stringSlot22 = 0x7F05000F;
    /**
     * 0x10 = 16 holds stringSlot05.
     */
    public static final int stringSlot05 = 0x7F050010;
    public static final int stringSlot28 = 0x7F050011;
    public static final int stringSlot23 = 0x7F050012;
    /**
     * 0x13 = 16 + 3 = 19, so stringSlot01 is the twentieth entry.
     */
    public static final int stringSlot01 = 0x7F050013;
    public static final int stringSlot38 = 0x7F050014;
    public static final int stringSlot07 = 0x7F050015;
    public static final int stringSlot11 = 0x7F050016;
    public static final int stringSlot09 = 0x7F050017;
    public static final int stringSlot12 = 0x7F050018;
    public static final int stringSlot13 = 0x7F050019;
    public static final int stringSlot10 = 0x7F05001A;
    public static final int stringSlot35 = 0x7F05001B;
    public static final int stringSlot36 = 0x7F05001C;
    public static final int stringSlot34 = 0x7F05001D;
    public static final int stringSlot33 = 0x7F05001E;
    public static final int stringSlot32 = 0x7F05001F;
    public static final int stringSlot31 = 0x7F050020;
    /**
     * Slots 04, 03 and 02 take entries 0x21 to 0x23, their numbers falling as the entries rise.
     */
    public static final int stringSlot04 = 0x7F050021;
    public static final int stringSlot03 = 0x7F050022;
    public static final int stringSlot02 = 0x7F050023;
    public static final int stringSlot08 = 0x7F050024;
    /**
     * Last entry, 0x25 = 2×16 + 5 = 37, giving 38 ids from 0.
     */
    public static final int stringSlot21 = 0x7F050025;
}
