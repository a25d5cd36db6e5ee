/*
 * A mutable record for one search node: grid coordinates, cost fields, parent coordinates and
 * bookkeeping values. Coordinates and parent coordinates use -1 to mean unset, and computeSortKey
 * derives the ordering key from hCost.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.io.InputStream;
import com.solsatra.android.platform.ResourceLoader;

public final class SearchNode {
  public int id;
  public int x;
  public int y;
  public int sortKey;
  public int fCost;
  public int gCost;
  public int hCost;
  public int parentX;
  public int parentY;
  public int distance;
  public int cost;
  public int type;
  public int depth;

  public SearchNode() {
    parentX = (this.parentY = -1);
    x = (this.y = -1);
  }

  public SearchNode(int x, int y) {
    this.x = x;
    this.y = y;
    parentX = (this.parentY = -1);
  }

  public static final InputStream getResourceAsStream(Class clazz, String name) {
    return ResourceLoader.getResourceAsStream(name);
  }

  /**
   * An hCost of -1 counts as unknown and gets the largest int key; otherwise the key equals hCost.
   */
  public final void computeSortKey() {
    if (hCost == -1) {
      sortKey = 2147483647;
    }
    else
      sortKey = hCost;
  }

  @Override
  public final String toString()
  {
    // Shifts both coordinates right by 8 before printing, so x=768, y=256 prints "x:3 y:1".
    return new StringBuffer().append("x:").append(x >> 8).append(" y:").append(y >> 8).toString();
  }

}
