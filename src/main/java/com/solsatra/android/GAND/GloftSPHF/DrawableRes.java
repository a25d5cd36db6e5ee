/*
 * Integer ids for the drawable resources, packed as package 0x7F, type 0x02 and a 16-bit entry
 * index in the low bits. Entries run without gaps from 0 to 0x47 (71), 72 ids in all. Each
 * drawableSlotNN constant carries its entry index as its number, so the two named ids, icon and
 * background, fill exactly the entries whose slot names are absent.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class DrawableRes {
    /**
     * Entry 0x26, which is 2×16 + 6 = 38, so the table has no drawableSlot38.
     */
    public static final int icon = 0x7F020026;

    /**
     * Entry 7, filling the gap between drawableSlot06 and drawableSlot08.
     */
    public static final int background = 0x7F020007;

    /**
     * Slot numbers read as the entry index: 0x7F020000 is entry 0, and drawableSlot10 below is
     * 0x0A, or 10.
     */
    public static final int drawableSlot00 = 0x7F020000;

    public static final int drawableSlot01 = 0x7F020001;

    public static final int drawableSlot02 = 0x7F020002;

    public static final int drawableSlot03 = 0x7F020003;

    public static final int drawableSlot04 = 0x7F020004;

    public static final int drawableSlot05 = 0x7F020005;

    public static final int drawableSlot06 = 0x7F020006;

    /**
     * The count skips 07 because entry 7 belongs to background above.
     */
    public static final int drawableSlot08 = 0x7F020008;

    public static final int drawableSlot09 = 0x7F020009;

    public static final int drawableSlot10 = 0x7F02000A;

    public static final int drawableSlot11 = 0x7F02000B;

    public static final int drawableSlot12 = 0x7F02000C;

    public static final int drawableSlot13 = 0x7F02000D;

    public static final int drawableSlot14 = 0x7F02000E;

    /**
     * 0x0F is 15; the next id, 0x10, is 1×16 + 0 = 16, where the hex digits carry.
     */
    public static final int drawableSlot15 = 0x7F02000F;

    public static final int drawableSlot16 = 0x7F020010;

    public static final int drawableSlot17 = 0x7F020011;

    public static final int drawableSlot18 = 0x7F020012;

    public static final int drawableSlot19 = 0x7F020013;

    public static final int drawableSlot20 = 0x7F020014;

    public static final int drawableSlot21 = 0x7F020015;

    public static final int drawableSlot22 = 0x7F020016;

    public static final int drawableSlot23 = 0x7F020017;

    public static final int drawableSlot24 = 0x7F020018;

    public static final int drawableSlot25 = 0x7F020019;

    public static final int drawableSlot26 = 0x7F02001A;

    public static final int drawableSlot27 = 0x7F02001B;

    public static final int drawableSlot28 = 0x7F02001C;

    public static final int drawableSlot29 = 0x7F02001D;

    public static final int drawableSlot30 = 0x7F02001E;

    public static final int drawableSlot31 = 0x7F02001F;

    public static final int drawableSlot32 = 0x7F020020;

    public static final int drawableSlot33 = 0x7F020021;

    public static final int drawableSlot34 = 0x7F020022;

    public static final int drawableSlot35 = 0x7F020023;

    public static final int drawableSlot36 = 0x7F020024;

    public static final int drawableSlot37 = 0x7F020025;

    /**
     * Numbering resumes after 37 because entry 38 is icon.
     */
    public static final int drawableSlot39 = 0x7F020027;

    public static final int drawableSlot40 = 0x7F020028;

    public static final int drawableSlot41 = 0x7F020029;

    public static final int drawableSlot42 = 0x7F02002A;

    public static final int drawableSlot43 = 0x7F02002B;

    public static final int drawableSlot44 = 0x7F02002C;

    public static final int drawableSlot45 = 0x7F02002D;

    public static final int drawableSlot46 = 0x7F02002E;

    public static final int drawableSlot47 = 0x7F02002F;

    public static final int drawableSlot48 = 0x7F020030;

    public static final int drawableSlot49 = 0x7F020031;

    public static final int drawableSlot50 = 0x7F020032;

    public static final int drawableSlot51 = 0x7F020033;

    public static final int drawableSlot52 = 0x7F020034;

    public static final int drawableSlot53 = 0x7F020035;

    public static final int drawableSlot54 = 0x7F020036;

    public static final int drawableSlot55 = 0x7F020037;

    public static final int drawableSlot56 = 0x7F020038;

    public static final int drawableSlot57 = 0x7F020039;

    public static final int drawableSlot58 = 0x7F02003A;

    public static final int drawableSlot59 = 0x7F02003B;

    public static final int drawableSlot60 = 0x7F02003C;

    public static final int drawableSlot61 = 0x7F02003D;

    public static final int drawableSlot62 = 0x7F02003E;

    public static final int drawableSlot63 = 0x7F02003F;

    /**
     * 0x40 here is 4×16 = 64.
     */
    public static final int drawableSlot64 = 0x7F020040;

    public static final int drawableSlot65 = 0x7F020041;

    public static final int drawableSlot66 = 0x7F020042;

    public static final int drawableSlot67 = 0x7F020043;

    public static final int drawableSlot68 = 0x7F020044;

    public static final int drawableSlot69 = 0x7F020045;

    public static final int drawableSlot70 = 0x7F020046;

    /**
     * Last entry, 0x47 = 4×16 + 7 = 71; each value has to agree with the resource table packaged
     * with the app for a lookup by id to reach this drawable.
     */
    public static final int drawableSlot71 = 0x7F020047;
}
