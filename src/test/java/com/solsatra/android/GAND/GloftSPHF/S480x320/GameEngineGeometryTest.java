/*
 * Checks GameEngine's static helpers at their boundaries: camera-relative conversion between
 * fixed-point world coordinates and screen pixels, tile lookup, rectangle and point tests, and the
 * random-range helpers. The tests set GameEngine's static camera and tile map directly. The random
 * test swaps GLLib's generator for a seeded one, so each case depends only on the values set here.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversions, rectangle tests and random ranges that the units rely on, at their edges. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineGeometryTest {

   @Test
   public void screenAndWorldConvertThroughTheCamera() {
      GameEngine.cameraX = 100;
      GameEngine.cameraY = 50;
      assertEquals(0, GameEngine.toScreenX(100 << 8));
      // World values carry 8 fractional bits. (579 << 8) + 255 is pixel 579 plus a fraction, which
      // the conversion drops, giving 579 - 100 = 479.
      assertEquals(479, GameEngine.toScreenX((579 << 8) + 255));
      // A world y of 49 plus a fraction lies one row above the camera's 50, so it maps to -1.
      assertEquals(-1, GameEngine.toScreenY((49 << 8) + 255));
      assertEquals(100 << 8, GameEngine.screenToWorldX(0));
      assertEquals((50 + 320) << 8, GameEngine.screenToWorldY(320));
      // The distance takes fixed-point points and answers in pixels: points 3 and 4 apart give 5.
      assertEquals(5, GameEngine.pointDistance(0, 0, 3 << 8, 4 << 8));
      // Pixel 27 is still tile 0, pixel 28 is tile 1.
      GameEngine.tileMap = new byte[][] {{1, 2}, {12, 0}};
      assertEquals(1, GameEngine.tileAt(27, 0));
      // x picks the column and y the row, so (28, 27) reads row 0, column 1. (56, 0) falls in
      // column 2, past the map's width, and gives 0.
      assertEquals(2, GameEngine.tileAt(28, 27));
      assertEquals(12, GameEngine.tileAt(0, 28));
      assertEquals(0, GameEngine.tileAt(56, 0));
   }

   @Test
   public void rectanglesMeetAtTheirEdges() {
      int[] a = {0, 0, 10, 10};
      // Rectangles are {x1, y1, x2, y2}. Touching at x 10 is no overlap, while a point on the edge
      // at 10 counts as inside, and equal x1 and x2 make a rectangle empty.
      assertFalse(GameEngine.rectsOverlap(a, new int[] {10, 0, 20, 10}));
      assertTrue(GameEngine.rectsOverlap(a, new int[] {9, 9, 20, 20}));
      assertTrue(GameEngine.pointInRect(10, 10, a));
      assertFalse(GameEngine.pointInRect(11, 10, a));
      assertTrue(GameEngine.rectContains(a, new int[] {0, 0, 10, 10}));
      assertFalse(GameEngine.rectContains(a, new int[] {0, 0, 11, 10}));
      assertTrue(GameEngine.isEmptyRect(null));
      assertTrue(GameEngine.isEmptyRect(new int[] {5, 0, 5, 10}));
      assertFalse(GameEngine.isEmptyRect(a));
      assertTrue(GameEngine.contains(0, 0, 480, 320, 479, 319));
      // For contains, the far edge at 480 lies outside, while 479 is inside.
      assertFalse(GameEngine.contains(0, 0, 480, 320, 480, 0));
   }

   @Test
   public void randomRangesStayInsideTheirBounds() throws Exception {
      // GLLib.initialize seeds the generator; here it is set directly.
      java.lang.reflect.Field random = GLLib.class.getDeclaredField("random");
      random.setAccessible(true);
      // Seed 1 makes the 500 draws the same on every run.
      random.set(null, new java.util.Random(1));
      boolean low = false, high = false, excludedLow = false, excludedHigh = false;
      for (int i = 0; i < 500; i++) {
         int value = GameEngine.randomRange(2, 5);
         // randomRange leaves out its upper bound, 5. randomExcluding keeps both of its bounds, -2
         // and 2, and leaves out only 0.
         assertTrue(value >= 2 && value <= 4);
         low |= value == 2;
         high |= value == 4;
         int other = GameEngine.randomExcluding(-2, 2, 0);
         assertTrue(other >= -2 && other <= 2 && other != 0);
         excludedLow |= other == -2;
         excludedHigh |= other == 2;
      }
      assertTrue(low && high && excludedLow && excludedHigh);
      // An empty range, 7 to 7, gives its lower bound.
      assertEquals(7, GameEngine.randomRange(7, 7));
   }
}
