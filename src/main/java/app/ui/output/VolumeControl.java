/*
 * Declares muting, reading the level and adjusting it by a signed delta.
 */
package app.ui.output;

import app.ui.SpriteSheet;

public interface VolumeControl extends SpriteSheet {

    void setMuted(boolean muted);

    int getLevel();

    int adjustLevel(int delta);

    boolean isMuted();
}
