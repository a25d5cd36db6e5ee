/*
 * Plain menu entry record whose text form is just its label.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

public final class MenuItem
{
    public int id;
    public String label;
    public int type;

    @Override
    public final String toString()
    {
        return label;
    }
}
