/*
 * Holds a growable, untyped list of entries in one Vector field.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.util.Vector;

public final class EntryList
{
    Vector entries = new Vector();
}
