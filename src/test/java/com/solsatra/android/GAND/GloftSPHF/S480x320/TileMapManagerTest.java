/*
 * Checks two parts of TileMapManager under Robolectric. In the sound queue, playSound only queues
 * a request, and processSoundQueue then starts, keeps or stops the player of each slot by
 * priority. In tile drawing, initTables, allocateLayer and initLayer set up a layer that drawAll
 * paints at the offset given by setScroll. The sound test needs a context on DeviceIdProvider and
 * a raised SoundPoolWrapper.mediaPlayerThreshold, a static that tearDown sets back to 0 for later
 * tests.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.graphics.Graphics;
import app.graphics.Image;
import app.lifecycle.EmptyMidlet;
import app.sound.Player;
import app.sound.SoundPoolWrapper;

import com.solsatra.android.startup.DeviceIdProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The six-slot sound queue, run on processSoundQueue; a tile layer drawn at its scroll position. */
@RunWith(RobolectricTestRunner.class)
public class TileMapManagerTest {

    @After
    public void tearDown() {
        // The threshold is static and lives for the whole JVM, so it is reset even when an
        // assertion failed.
        SoundPoolWrapper.mediaPlayerThreshold = 0;
    }

    @Test
    public void queuedSoundsPlayByPriorityAndStop() {
        DeviceIdProvider.setContext(Robolectric.buildActivity(EmptyMidlet.class).create().get());
        SoundPoolWrapper.mediaPlayerThreshold = 1000;
        TileMapManager.initSoundSystem(0);
        // Two sounds are loaded from the same bytes; the third argument, 3 or 4, is the id that
        // getSlotId later reports for a slot.
        TileMapManager.loadSound(new byte[] {'R', 'I', 'F', 'F'}, 1, 3, false, 0);
        TileMapManager.loadSound(new byte[] {'R', 'I', 'F', 'F'}, 1, 4, false, 0);

        // Nothing plays before the queue is processed.
        TileMapManager.playSound(0, 3, 1, 80, 1);
        assertNull(TileMapManager.getPlayer(0));
        TileMapManager.processSoundQueue();
        assertEquals(3, TileMapManager.getSlotId(0));
        assertEquals(Player.STARTED, TileMapManager.getPlayer(0).getState());

        // A lower priority (a larger value) does not take a slot that is playing.
        TileMapManager.playSound(0, 4, 1, 80, 2);
        TileMapManager.processSoundQueue();
        // Priority 2 is a larger value than the playing sound's 1, so slot 0 keeps sound 3.
        assertEquals(3, TileMapManager.getSlotId(0));
        // Another slot plays it.
        TileMapManager.playSound(1, 4, 1, 80, 2);
        TileMapManager.processSoundQueue();
        assertEquals(4, TileMapManager.getSlotId(1));

        // Stopping is also queued: the slot reads -1 with no player only after processing, and
        // slot 1 keeps playing sound 4.
        TileMapManager.stopSlot(0);
        TileMapManager.processSoundQueue();
        assertEquals(-1, TileMapManager.getSlotId(0));
        assertNull(TileMapManager.getPlayer(0));
        assertEquals(4, TileMapManager.getSlotId(1));
    }

    private static int pixel(Image image, int x, int y) {
        // getPixels with a one-element array and a scan length of 1 reads the single ARGB pixel at
        // (x, y).
        int[] one = new int[1];
        image.getPixels(one, 0, 1, x, y, 1, 1);
        return one[0];
    }

    @Test
    public void aLayerDrawsItsTilesAtTheScrollPosition() {
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
        // A bank of one module, a filled 28x28 red tile, and no frames: tiles are drawn as modules.
        BitmapFont tiles = new BitmapFont();
        tiles.load(new byte[] {0, 0, 0, 0, 0, 0, 1, 0, (byte) 254, 0, 0, (byte) 255, (byte) 255, 28, 28, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
        // 20 columns by 12 rows; tile 0 on even columns, none (0xFF) on odd ones.
        byte[] map = new byte[20 * 12];
        for (int i = 0; i < map.length; i++) {
            map[i] = (byte) (i % 2 == 0 ? 0 : 0xFF);
        }
        // Sets the 480x320 screen that the layer is drawn into, matching the image made below.
        TileMapManager.initTables(0, 480, 320, 0);
        TileMapManager.allocateLayer(0);
        TileMapManager.initLayer(0, new byte[] {20, 0, 12, 0}, map, null, tiles, 0, 0, 0, 0);

        Image screen = Image.createEmpty(480, 320);
        Graphics g = screen.getGraphics();
        TileMapManager.setScroll(0, 0, 0);
        TileMapManager.drawAll(g, 0);
        // At scroll 0, x 5 lies in column 0 (pixels 0 to 27), which is red, and x 33 lies in
        // column 1 (28 to 55), which is empty; OR-ing in the alpha byte makes any black pass
        // whatever its alpha.
        assertEquals(0xFFFF0000, pixel(screen, 5, 5));
        assertEquals(0xFF000000, pixel(screen, 33, 5) | 0xFF000000);

        // One tile to the right: column 1 (empty) is now at the left edge of a cleared screen.
        g.setColor(0);
        g.fillRect(0, 0, 480, 320);
        // A scroll of 28, one tile width, puts column 1 (empty) under x 5 and column 2 (red) under
        // x 33.
        TileMapManager.setScroll(0, 28, 0);
        TileMapManager.drawAll(g, 0);
        assertEquals(0xFF000000, pixel(screen, 5, 5) | 0xFF000000);
        assertEquals(0xFFFF0000, pixel(screen, 33, 5));
    }
}
