package app.ui;

import app.sound.Control;

/**
 * The player controls of app.ui.output are Controls.
 */
public interface SpriteSheet extends Control {
}
