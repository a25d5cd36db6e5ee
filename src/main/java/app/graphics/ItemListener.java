package app.graphics;

/**
 * J2ME's ItemStateListener, set on a TextPanel; nothing calls it.
 */
public interface ItemListener {
}
