package com.solsatra.android.GAND.GloftSPHF.S854x480;

import com.solsatra.android.platform.DeviceIdProvider;
import java.io.InputStream;

public final class PathNode
{
	public int x;
	public int y;
	public PathNode parent;
	public int parentX;
	public int parentY;
	public int id;
	public int pathCost;
	public int depth;
	public int cost;
	public int heuristic;
	public int fScore;
	public int gScore;
	public int hScore;
	public int type;

	public PathNode()
	{
		// A value of -1 marks an unset position or parent.
		this.x = -1;
		this.y = -1;
		this.parent = null;
		this.parentX = -1;
		this.parentY = -1;
	}

	public PathNode(int paramInt1, int paramInt2)
	{
		this.x = paramInt1;
		this.y = paramInt2;
		this.parent = null;
		this.parentX = -1;
		this.parentY = -1;
	}

	public static final InputStream openResource(Class klass, String path)
	{
		return DeviceIdProvider.getResourceAsStream(path);
	}

	/**
	 * A cost of -1 marks an unusable node, which gets Integer.MAX_VALUE so it ranks after every
	 * reachable node.
	 */
	public final void computeFScore()
	{
		if (this.cost == -1) {
			this.fScore = 2147483647;
			return;
		}
		this.fScore = this.cost;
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
