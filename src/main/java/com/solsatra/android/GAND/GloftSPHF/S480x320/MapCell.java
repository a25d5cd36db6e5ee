/*
 * A mutable grid node holding a position, a parent link, a previous position and a depth.
 * updateSortKey turns depth into sortKey, and it has to be called again after depth changes
 * because nothing keeps the two in step. openResource hands resource loading to DeviceIdProvider.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import com.solsatra.android.startup.DeviceIdProvider;
import java.io.InputStream;

public final class MapCell
{
	public int x;
	public int y;
	public MapCell parent;
	public int prevX;
	public int prevY;
	public int id;
	public int top;
	public int right;
	public int depth;
	public int left;
	public int sortKey;
	public int bottom;
	public int layer;
	public int type;

	public MapCell()
	{
		// A value of -1 marks an unset position or parent.
		this.x = -1;
		this.y = -1;
		this.parent = null;
		this.prevX = -1;
		this.prevY = -1;
	}

	/**
	 * Only the position is set here; the parent and the previous position still start unset, as in
	 * the no-argument constructor.
	 */
	public MapCell(int paramInt1, int paramInt2)
	{
		this.x = paramInt1;
		this.y = paramInt2;
		this.parent = null;
		this.prevX = -1;
		this.prevY = -1;
	}

	/**
	 * The resource is looked up through DeviceIdProvider by its path alone.
	 */
	public static final InputStream openResource(Class klass, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	/**
	 * A cost of -1 marks an unusable node, which gets Integer.MAX_VALUE so it ranks after every
	 * reachable node.
	 */
	public final void updateSortKey()
	{
		if (this.depth == -1) {
			this.sortKey = 2147483647;
			return;
		}
		// Any other depth, including negatives other than -1, becomes the key unchanged, so depth
		// 7 gives sortKey 7.
		this.sortKey = this.depth;
	}

	/**
	 * Coordinates print shifted right by 8, so x=1280 prints "x:5".
	 */
	public final String toString()
	{
		return new StringBuffer("x:").append(

					this.x >> 8).append(" y:").append(

						this.y >> 8).toString();
	}
}
