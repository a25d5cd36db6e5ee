/*
 * When playback ends, marks the wrapper PREFETCHED and rewinds to the start before telling its
 * listeners END_OF_MEDIA, so a later start plays from the beginning.
 */
package app.sound;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener
{

    CompletionListener(MediaPlayerWrapper mw)
    {
        player = mw;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        player.state = MediaPlayerWrapper.PREFETCHED;
        mediaPlayer.seekTo(0);
        player.listeners.notify(player, PlayerListener.END_OF_MEDIA);
    }

    final MediaPlayerWrapper player;
}
