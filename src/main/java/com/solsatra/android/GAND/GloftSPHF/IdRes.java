/*
 * Integer ids for 140 view ids, packed as package 0x7F, type 0x0A and entry index 0 to 0x8B (139).
 * Every idSlotNNN constant carries its own entry index as its three-digit number, and the one
 * named constant, password, takes the single entry whose slot name is absent. Reading a value
 * means converting its low 16 bits from hex.
 */
package com.solsatra.android.GAND.GloftSPHF;

/**
 * Values are tied to the packaged resource table; renumbering one here without changing that table
 * makes a lookup by this id reach a different view or none.
 */
public final class IdRes {
    /**
     * Entry 0: the low 16 bits, 0x0000, are the index.
     */
    public static final int idSlot000 = 0x7F0A0000;
    public static final int idSlot001 = 0x7F0A0001;
    public static final int idSlot002 = 0x7F0A0002;
    public static final int idSlot003 = 0x7F0A0003;
    public static final int idSlot004 = 0x7F0A0004;
    public static final int idSlot005 = 0x7F0A0005;
    public static final int idSlot006 = 0x7F0A0006;
    public static final int idSlot007 = 0x7F0A0007;
    public static final int idSlot008 = 0x7F0A0008;
    /**
     * 0x09 is 9; the following id, 0x0A, is 10, since hex writes ten to fifteen as A to F.
     */
    public static final int idSlot009 = 0x7F0A0009;
    public static final int idSlot010 = 0x7F0A000A;
    public static final int idSlot011 = 0x7F0A000B;
    public static final int idSlot012 = 0x7F0A000C;
    public static final int idSlot013 = 0x7F0A000D;
    public static final int idSlot014 = 0x7F0A000E;
    /**
     * 0x0F is 15, the largest one-digit hex entry.
     */
    public static final int idSlot015 = 0x7F0A000F;
    /**
     * 0x10 is 1×16 + 0 = 16, the first two-digit hex entry.
     */
    public static final int idSlot016 = 0x7F0A0010;
    public static final int idSlot017 = 0x7F0A0011;
    public static final int idSlot018 = 0x7F0A0012;
    /**
     * 0x13 = 16 + 3 = 19.
     */
    public static final int idSlot019 = 0x7F0A0013;
    public static final int idSlot020 = 0x7F0A0014;
    public static final int idSlot021 = 0x7F0A0015;
    public static final int idSlot022 = 0x7F0A0016;
    public static final int idSlot023 = 0x7F0A0017;
    public static final int idSlot024 = 0x7F0A0018;
    public static final int idSlot025 = 0x7F0A0019;
    public static final int idSlot026 = 0x7F0A001A;
    public static final int idSlot027 = 0x7F0A001B;
    public static final int idSlot028 = 0x7F0A001C;
    public static final int idSlot029 = 0x7F0A001D;
    public static final int idSlot030 = 0x7F0A001E;
    public static final int idSlot031 = 0x7F0A001F;
    /**
     * 0x20 is 2×16 = 32.
     */
    public static final int idSlot032 = 0x7F0A0020;
    public static final int idSlot033 = 0x7F0A0021;
    /**
     * Entry 0x22 = 2×16 + 2 = 34, which is why no idSlot034 exists.
     */
    public static final int password = 0x7F0A0022;
    /**
     * Numbering resumes at 35, entry 0x23.
     */
    public static final int idSlot035 = 0x7F0A0023;
    public static final int idSlot036 = 0x7F0A0024;
    public static final int idSlot037 = 0x7F0A0025;
    public static final int idSlot038 = 0x7F0A0026;
    /**
     * 0x27 = 32 + 7 = 39.
     */
    public static final int idSlot039 = 0x7F0A0027;
    public static final int idSlot040 = 0x7F0A0028;
    public static final int idSlot041 = 0x7F0A0029;
    public static final int idSlot042 = 0x7F0A002A;
    public static final int idSlot043 = 0x7F0A002B;
    public static final int idSlot044 = 0x7F0A002C;
    public static final int idSlot045 = 0x7F0A002D;
    public static final int idSlot046 = 0x7F0A002E;
    public static final int idSlot047 = 0x7F0A002F;
    /**
     * 0x30 is 3×16 = 48.
     */
    public static final int idSlot048 = 0x7F0A0030;
    public static final int idSlot049 = 0x7F0A0031;
    public static final int idSlot050 = 0x7F0A0032;
    public static final int idSlot051 = 0x7F0A0033;
    public static final int idSlot052 = 0x7F0A0034;
    public static final int idSlot053 = 0x7F0A0035;
    public static final int idSlot054 = 0x7F0A0036;
    public static final int idSlot055 = 0x7F0A0037;
    public static final int idSlot056 = 0x7F0A0038;
    public static final int idSlot057 = 0x7F0A0039;
    public static final int idSlot058 = 0x7F0A003A;
    /**
     * 0x3B = 48 + 11 = 59.
     */
    public static final int idSlot059 = 0x7F0A003B;
    public static final int idSlot060 = 0x7F0A003C;
    public static final int idSlot061 = 0x7F0A003D;
    public static final int idSlot062 = 0x7F0A003E;
    public static final int idSlot063 = 0x7F0A003F;
    /**
     * 0x40 is 4×16 = 64.
     */
    public static final int idSlot064 = 0x7F0A0040;
    public static final int idSlot065 = 0x7F0A0041;
    public static final int idSlot066 = 0x7F0A0042;
    public static final int idSlot067 = 0x7F0A0043;
    public static final int idSlot068 = 0x7F0A0044;
    public static final int idSlot069 = 0x7F0A0045;
    public static final int idSlot070 = 0x7F0A0046;
    public static final int idSlot071 = 0x7F0A0047;
    public static final int idSlot072 = 0x7F0A0048;
    public static final int idSlot073 = 0x7F0A0049;
    /**
     * 0x4A = 64 + 10 = 74.
     */
    public static final int idSlot074 = 0x7F0A004A;
    public static final int idSlot075 = 0x7F0A004B;
    public static final int idSlot076 = 0x7F0A004C;
    public static final int idSlot077 = 0x7F0A004D;
    public static final int idSlot078 = 0x7F0A004E;
    public static final int idSlot079 = 0x7F0A004F;
    /**
     * 0x50 is 5×16 = 80.
     */
    public static final int idSlot080 = 0x7F0A0050;
    public static final int idSlot081 = 0x7F0A0051;
    public static final int idSlot082 = 0x7F0A0052;
    public static final int idSlot083 = 0x7F0A0053;
    public static final int idSlot084 = 0x7F0A0054;
    public static final int idSlot085 = 0x7F0A0055;
    public static final int idSlot086 = 0x7F0A0056;
    public static final int idSlot087 = 0x7F0A0057;
    public static final int idSlot088 = 0x7F0A0058;
    public static final int idSlot089 = 0x7F0A0059;
    /**
     * 0x5A = 80 + 10 = 90.
     */
    public static final int idSlot090 = 0x7F0A005A;
    public static final int idSlot091 = 0x7F0A005B;
    public static final int idSlot092 = 0x7F0A005C;
    public static final int idSlot093 = 0x7F0A005D;
    public static final int idSlot094 = 0x7F0A005E;
    public static final int idSlot095 = 0x7F0A005F;
    /**
     * 0x60 is 6×16 = 96.
     */
    public static final int idSlot096 = 0x7F0A0060;
    public static final int idSlot097 = 0x7F0A0061;
    public static final int idSlot098 = 0x7F0A0062;
    /**
     * 0x63 = 6×16 + 3 = 99, the last two-digit slot number.
     */
    public static final int idSlot099 = 0x7F0A0063;
    /**
     * From here the slot names use three significant digits: 0x64 = 100.
     */
    public static final int idSlot100 = 0x7F0A0064;
    public static final int idSlot101 = 0x7F0A0065;
    public static final int idSlot102 = 0x7F0A0066;
    public static final int idSlot103 = 0x7F0A0067;
    public static final int idSlot104 = 0x7F0A0068;
    public static final int idSlot105 = 0x7F0A0069;
    public static final int idSlot106 = 0x7F0A006A;
    public static final int idSlot107 = 0x7F0A006B;
    public static final int idSlot108 = 0x7F0A006C;
    /**
     * 0x6D = 96 + 13 = 109.
     */
    public static final int idSlot109 = 0x7F0A006D;
    public static final int idSlot110 = 0x7F0A006E;
    public static final int idSlot111 = 0x7F0A006F;
    /**
     * 0x70 is 7×16 = 112.
     */
    public static final int idSlot112 = 0x7F0A0070;
    public static final int idSlot113 = 0x7F0A0071;
    public static final int idSlot114 = 0x7F0A0072;
    public static final int idSlot115 = 0x7F0A0073;
    public static final int idSlot116 = 0x7F0A0074;
    public static final int idSlot117 = 0x7F0A0075;
    public static final int idSlot118 = 0x7F0A0076;
    public static final int idSlot119 = 0x7F0A0077;
    /**
     * 0x78 = 112 + 8 = 120.
     */
    public static final int idSlot120 = 0x7F0A0078;
    public static final int idSlot121 = 0x7F0A0079;
    public static final int idSlot122 = 0x7F0A007A;
    public static final int idSlot123 = 0x7F0A007B;
    public static final int idSlot124 = 0x7F0A007C;
    public static final int idSlot125 = 0x7F0A007D;
    public static final int idSlot126 = 0x7F0A007E;
    /**
     * 0x7F = 7×16 + 15 = 127.
     */
    public static final int idSlot127 = 0x7F0A007F;
    /**
     * 0x80 = 128; entries stay far below the 16-bit limit of 0xFFFF.
     */
    public static final int idSlot128 = 0x7F0A0080;
    public static final int idSlot129 = 0x7F0A0081;
    public static final int idSlot130 = 0x7F0A0082;
    public static final int idSlot131 = 0x7F0A0083;
    public static final int idSlot132 = 0x7F0A0084;
    public static final int idSlot133 = 0x7F0A0085;
    public static final int idSlot134 = 0x7F0A0086;
    public static final int idSlot135 = 0x7F0A0087;
    /**
     * 0x88 = 128 + 8 = 136.
     */
    public static final int idSlot136 = 0x7F0A0088;
    public static final int idSlot137 = 0x7F0A0089;
    public static final int idSlot138 = 0x7F0A008A;
    /**
     * Last entry, 0x8B = 8×16 + 11 = 139, giving 140 ids counting from 0.
     */
    public static final int idSlot139 = 0x7F0A008B;
}
