/*
 * Keeps one player's listeners with no duplicates and no nulls, and passes each event to them with
 * null event data.
 */
package app.sound;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of one player, told of its events in the order they were added.
 */
final class PlayerListeners
{
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();

    void add(PlayerListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    void remove(PlayerListener listener)
    {
        listeners.remove(listener);
    }

    void notify(Player player, String event)
    {
        // The loop walks a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (PlayerListener listener : new ArrayList<PlayerListener>(listeners))
            listener.playerUpdate(player, event, null);
    }
}
