/*
 * Declares a single public int constant in a final class.
 */
package com.google.a;

public final class n {
    public static final int awf = 2130837504;
}
