/*
 * Public mutable fields hold a text value plus offset, length, index and two flags for callers to
 * set. text starts empty and toString returns it. openResource fetches a stream by name through
 * ResourceLoader.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import com.solsatra.android.wrapper.ResourceLoader;
import java.io.InputStream;

public final class StateHolder
{
    public String text;
    public int offset;
    public int length;
    public boolean ready;
    public boolean loaded;
    public int index;

    public StateHolder()
    {
        this.text = "";
    }

    @Override
    public final String toString()
    {
        return this.text;
    }

    public static final InputStream openResource(final Class cls, final String s) {
        return ResourceLoader.getResourceAsStream(s);
    }
}
