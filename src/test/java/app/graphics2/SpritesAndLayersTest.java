/*
 * Uses one 4x2 image both as a sheet of two 2x2 sprite frames and as a set of two tiles, then
 * checks frame counts, collisions, the tiled layer's size and a layer group painted into a small
 * bitmap at an offset through a clip window.
 */
package app.graphics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.graphics.Graphics;
import app.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: sprites with frames and collisions, a tiled layer and a layer group, painted. */
@RunWith(RobolectricTestRunner.class)
public class SpritesAndLayersTest {

    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    @Test
    public void spritesAndTilesArePaintedThroughALayerGroup() {
        // Two 2x2 frames or tiles: red, then blue.
        Image sheet = Image.createFromPixels(new int[] {RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE}, 4, 2, false);
        Sprite sprite = new Sprite(sheet, 2, 2);
        assertEquals(2, sprite.getFrameCount());
        // Moves to frame 1, the blue one.
        sprite.nextFrame();
        sprite.setPosition(1, 0);

        Sprite other = new Sprite(sprite);
        other.setPosition(3, 2);
        assertTrue(sprite.collidesWith(other, false));
        other.move(5, 0);
        assertFalse(sprite.collidesWith(other, false));

        TiledLayer tiles = new TiledLayer(3, 1, sheet, 2, 2);
        // Fills all three cells with tile 1, the red region; the next line empties the last cell.
        tiles.fillCells(0, 0, 3, 1, 1);
        tiles.setCell(2, 0, 0);
        // Three cells of 2 pixels give a width of 6.
        assertEquals(6, tiles.getWidth());
        // The sprite, at x 1 to 2, overlaps the red cells.
        assertTrue(sprite.collidesWith(tiles, false));

        LayerGroup group = new LayerGroup();
        group.add(sprite);
        group.add(tiles);
        group.add(other);
        // Hidden, so it stays in the group but paints nothing.
        other.setVisible(false);
        assertEquals(3, group.getSize());
        // Layers keep the order they were added in, so the tiles sit at index 1.
        assertEquals(tiles, group.getLayer(1));

        Bitmap screen = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        screen.eraseColor(WHITE);
        Graphics g = new Graphics(new Canvas(screen));
        group.setClipBounds(0, 0, 5, 2);
        // The 5x2 window is drawn with its corner at 10,5; the sprite, at index 0, is painted over
        // the tiles, and the empty cell at x 4 leaves white.
        group.paintAt(g, 10, 5);

        // The sprite's blue frame covers the red tiles at x 1..2; the empty cell and the
        // window's edge leave white.
        assertEquals(RED, screen.getPixel(10, 5));
        assertEquals(BLUE, screen.getPixel(11, 5));
        assertEquals(BLUE, screen.getPixel(12, 6));
        assertEquals(RED, screen.getPixel(13, 5));
        assertEquals(WHITE, screen.getPixel(14, 5));
        // The row at y 7 lies below the 2-pixel window, so it stays white.
        assertEquals(WHITE, screen.getPixel(10, 7));
    }
}
