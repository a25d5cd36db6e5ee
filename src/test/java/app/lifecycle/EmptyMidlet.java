/*
 * Implements the three lifecycle callbacks as no-ops, so Robolectric can build a Platform activity
 * that starts nothing.
 */
package app.lifecycle;

/** A size activity with no game: the host that tests of the layer and the game's parts run in. */
public class EmptyMidlet extends Platform {
    @Override
    protected void startApp() {
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }
}
