/*
 * Holds six public compile-time int constants, each equal to the number in its name, for other
 * code to reference by name.
 */
package com.solsatra.android.GAND.GloftSPHF;

public final class ExtraResourceIds
{
  public static final int res2131230724 = 2131230724;
  public static final int res2131230725 = 2131230725;
  public static final int res2131230720 = 2131230720;
  public static final int res2131230721 = 2131230721;
  public static final int res2131230722 = 2131230722;
  public static final int res2131230723 = 2131230723;
}
