/*
 * find builds a new FrameTask on every call, so two lookups of the same id give different objects
 * and must be compared by id, not by reference. The cell is looked up once, when the object is
 * built.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * A map zone: the part of the level the player is in, named by an id. A kind-104 trigger area of
 * sub-type 18 makes its zone (attrs[15]) the engine's activeTask while the player stands in it;
 * Unit.findTask looks the zone up.
 */
final class FrameTask {
    final int id;
    /** The level cell carrying the zone's id, or null when the level has none. */
    final MapCell cell;

    FrameTask(int id) {
        this.id = id;
        this.cell = Unit.findSpriteById(id);
    }

    /** The zone of the given id; a negative id names no zone. */
    static FrameTask find(int id) {
        return id < 0 ? null : new FrameTask(id);
    }
}
