/*
 * Groups five public int constants whose values run consecutively from 2130903040 to 2130903044.
 */
package com.google.a;

public final class m {
    public static final int awe = 2130903040;
    public static final int awa = 2130903041;
    public static final int awb = 2130903042;
    public static final int awc = 2130903043;
    public static final int awd = 2130903044;
}
