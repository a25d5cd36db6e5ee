package app.graphics;

/**
 * J2ME's ItemCommandListener, set on a Component; nothing calls it.
 */
public interface ItemAction {
}
