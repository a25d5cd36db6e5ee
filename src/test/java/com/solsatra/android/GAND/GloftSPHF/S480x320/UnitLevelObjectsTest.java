/*
 * Builds units from level records with Unit.createActor and ticks them against static GameEngine
 * and Unit state, which openFloor resets before each test: unit count, active task, level, timers,
 * frame time, screen and sine tables, sprite-bank ids and a floor tile map. A PlayerController is
 * also registered as GameEngine.player. The helpers record, cell and area pack the short arrays a
 * record uses, and the tests check zone triggers, walking between map cells and corner hit boxes.
 * Unit positions and boxes are fixed point with 8 fractional bits, so a pixel coordinate p appears
 * as p << 8.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.startup.DeviceIdProvider;
import com.solsatra.android.startup.ResourceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Units made from level records (Unit.createActor, which runs loadObject) on an open floor,
 * ticked as the engine ticks them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitLevelObjectsTest {

    private PlayerController player;

    @Before
    public void openFloor() {
        // These fields are static and outlive a test, so each test starts from the same values;
        // frameDeltaMs is fixed at 50 rather than taken from real time.
        GameEngine.unitCount = 0;
        GameEngine.activeTask = null;
        Unit.currentLevel = 0;
        Unit.freezeTimer = 0;
        GLLib.frameDeltaMs = 50;
        // What the engine sets up at start: the screen tables (units' screen positions read them)
        // and the sine table of the game's data (movement angles).
        DeviceIdProvider.setContext(RuntimeEnvironment.getApplication());
        // The resource path is set before the sine table is loaded from "/sine".
        ResourceHolder.resourcePath = "480x320/";
        TileMapManager.initTables(0, 480, 320, 0);
        GLLib.loadSineTable("/sine", 0, 0);
        // No sprite banks are loaded: every bank index is -1, so units are built without sprites.
        GameEngine.spriteIds = new int[64];
        GameEngine.kindSpriteIds = new int[100];
        java.util.Arrays.fill(GameEngine.spriteIds, -1);
        java.util.Arrays.fill(GameEngine.kindSpriteIds, -1);
        // 20 x 10 tiles of floor (tile 1), 28 pixels each.
        GameEngine.tileMap = new byte[10][20];
        for (byte[] row : GameEngine.tileMap) {
            java.util.Arrays.fill(row, (byte) 1);
        }
        // Zone ticks compare areas with this player's posX and posY, which the tests set directly.
        player = new PlayerController();
        GameEngine.player = player;
    }

    /** A level record: kind, uid, x, y in pixels, then the kind's own fields from slot 4 on. */
    private static short[] record(int kind, int uid, int x, int y, int... fields) {
        // Each value is narrowed to short, so anything outside -32768..32767 would wrap.
        short[] data = new short[4 + fields.length];
        data[0] = (short) kind;
        data[1] = (short) uid;
        data[2] = (short) x;
        data[3] = (short) y;
        for (int i = 0; i < fields.length; i++) {
            data[4 + i] = (short) fields[i];
        }
        return data;
    }

    /** A map cell (kind 102): type, next cell id, left, depth (its wait), layer, top, right, bottom. */
    private static Unit cell(int id, int x, int y, int next) {
        // A next of -1 ends the chain of cells, as the path test relies on.
        return Unit.createActor(102, record(102, id, x, y, 0, next, 0, 1, -1, 0, 0, 0));
    }

    /** A kind-104 trigger area of the given sub-type, w x h pixels, flag 4096 (boxes refreshed). */
    private static Unit area(int x, int y, int w, int h, int subType, int zone) {
        // Width and height land in slots 4 and 5, the flag in 6, the sub-type in 7 and the zone in
        // slot 15; every area uses uid 40.
        return Unit.createActor(104, record(104, 40, x, y, w, h, 4096, subType, 0, 0, 0, 0, 0, 0, 0, zone, 0));
    }

    @Test
    public void aZoneAreaMakesItsZoneTheActiveTaskWhileThePlayerIsInside() {
        cell(7, 130, 60, -1);
        Unit zone = area(100, 40, 60, 40, 18, 7);
        // The area is at x 100, y 40 and 40 high, so the left edge is 100 << 8 and the bottom
        // edge, bounds[3], is (40 + 40) << 8.
        zone.updateRect(3);
        assertEquals(100 << 8, zone.bounds[0]);
        assertEquals(80 << 8, zone.bounds[3]);

        // (50, 50) is left of the area's 100..160 span, so no task starts.
        player.posX = 50 << 8;
        player.posY = 50 << 8;
        zone.tick(false);
        assertNull(GameEngine.activeTask);

        // (120, 60) lies inside x 100..160 and y 40..80.
        player.posX = 120 << 8;
        player.posY = 60 << 8;
        zone.tick(false);
        FrameTask task = GameEngine.activeTask;
        // The task takes its id from the zone field, 7, and its cell is the unit with uid 7, the
        // map cell at x 130.
        assertEquals(7, task.id);
        assertSame(Unit.findSpriteById(7), task.cell);
        assertEquals(130 << 8, task.cell.x);
        // The same zone is not looked up again while it stays active.
        zone.tick(false);
        assertSame(task, GameEngine.activeTask);
        // The map cell is kept in the level's cell table, not in the unit list.
        assertEquals(1, Unit.currentLevel);
        // Two units were created, but unitCount counts only the area.
        assertEquals(1, GameEngine.unitCount);
    }

    @Test
    public void aPathFollowerWalksFromMapCellToMapCell() {
        // Both cells are at y 28 and cell 21 links on to cell 22, so a walker starting at y 28
        // moves only along x, from 84 to 252.
        cell(21, 84, 28, 22);
        cell(22, 252, 28, -1);
        // Kind 14: sprite bank, anim, flags, layer, start value, attrs[4], attrs[5] = first cell.
        Unit walker = Unit.createActor(14, record(14, 30, 0, 28, 0, 0, 0, 20, 0, 0, 21, 0, 0));
        assertEquals(0, walker.state);

        // The first tick looks up cell 21 from the walker's fields and switches to state 5.
        walker.tick(false);
        // The first cell is found and the walk starts.
        assertEquals(5, walker.state);
        assertSame(Unit.findSpriteById(21), walker.lastPosition);

        // At most 100 ticks, so a walker that never reaches state 1 fails the test instead of
        // looping forever.
        for (int i = 0; i < 100 && walker.state != 1; i++) {
            walker.tick(false);
            // The walker never leaves the line between the cells.
            assertEquals(28 << 8, walker.posY);
        }
        // Cell 21 links on to cell 22; after cell 22, the last one, the walker idles there.
        assertEquals(1, walker.state);
        // The walk ends exactly on cell 22's x, and lastPosition is cleared once no next cell
        // follows.
        assertEquals(252 << 8, walker.posX);
        assertNull(walker.lastPosition);
    }

    @Test
    public void cornerBoxesOfTwoAreasCollideOnlyWhenTheyOverlap() {
        // Sub-type 2 areas carry a 28-pixel box at two corners: top-left (bounds2) and
        // bottom-right (hitBox).
        Unit first = area(0, 0, 100, 100, 2, 0);
        Unit second = area(80, 80, 100, 100, 2, 0);
        Unit far = area(300, 0, 100, 100, 2, 0);
        first.updateRect(3);
        second.updateRect(3);
        far.updateRect(3);
        assertEquals(72 << 8, first.hitBox[0]);
        assertEquals(100 << 8, first.hitBox[2]);
        assertEquals(80 << 8, second.bounds2[0]);
        assertEquals(108 << 8, second.bounds2[2]);
        assertTrue(GameEngine.rectsOverlap(first.hitBox, second.bounds2));
        // Far's top-left box starts at 300, well past 100; first's top-left box 0..28 and second's
        // bottom-right box 152..180 never meet.
        assertFalse(GameEngine.rectsOverlap(first.hitBox, far.bounds2));
        assertFalse(GameEngine.rectsOverlap(first.bounds2, second.hitBox));
    }
}
