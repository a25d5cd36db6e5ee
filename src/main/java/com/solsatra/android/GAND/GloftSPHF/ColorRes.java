/*
 * Integer ids for twelve color resources in Android's packed 0xPPTTEEEE form: package 0x7F, type
 * 0x06, and entries 0 to 11.
 */
package com.solsatra.android.GAND.GloftSPHF;

/**
 * Name numbers don't follow entry order: colorTheme08 is entry 0 and colorTheme01 is entry 7.
 */
public final class ColorRes {
    public static final int colorTheme08 = 0x7F060000;
    public static final int colorTheme06 = 0x7F060001;
    public static final int colorTheme07 = 0x7F060002;
    public static final int colorTheme05 = 0x7F060003;
    public static final int colorTheme02 = 0x7F060004;
    public static final int colorTheme03 = 0x7F060005;
    public static final int colorTheme04 = 0x7F060006;
    public static final int colorTheme01 = 0x7F060007;
    public static final int colorTheme11 = 0x7F060008;
    public static final int colorTheme09 = 0x7F060009;
    public static final int colorTheme12 = 0x7F06000A;
    public static final int colorTheme10 = 0x7F06000B;
}
