/*
 * Three id constants: package 0x7F, type 0x04, entries 0 to 2.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class ViewRes {
    public static final int content = 0x7F040000;

    public static final int viewSlot01 = 0x7F040001;

    public static final int viewSlot02 = 0x7F040002;
}
