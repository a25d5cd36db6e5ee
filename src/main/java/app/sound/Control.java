package app.sound;

/**
 * A control a Player hands out by type name, such as "VolumeControl".
 */
public interface Control {
}
