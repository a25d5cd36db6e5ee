/*
 * Tests the sound layer under Robolectric: PlayerManager.createPlayerForTempFile turns a byte
 * stream into a player, and the tests follow its state and the events its listener sees. With
 * SoundPoolWrapper.mediaPlayerThreshold at 1000 the four-byte data is expected to give a
 * SoundPoolWrapper, and in the first test a MediaPlayerWrapper. Event names gather in one
 * StringBuilder through a shared listener, and tearDown sets the static threshold back to zero.
 * Other tests check that a stream failing partway leaves no temp file, and that VolumeControl maps
 * a 0 to 100 level onto the music stream, using a shadow AudioManager that steps its volume.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import app.lifecycle.EmptyMidlet;
import app.ui.output.VolumeControl;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 6: players made from sound data play, loop, stop and report; volume as a 0-100 level. */
@RunWith(RobolectricTestRunner.class)
public class LayerSoundTest {

    /** Robolectric's AudioManager keeps a volume but takes no steps; this one steps it by one (muting stays Robolectric's). */
    @Implements(AudioManager.class)
    public static class SteppingAudioManager extends ShadowAudioManager {
        /**
         * Only steps of plus or minus one are handled here; larger values, such as the mute
         * adjustments, fall through to Robolectric.
         */
        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            if (Math.abs(direction) > 1) {
                super.adjustStreamVolume(stream, direction, flags);
                return;
            }
            // Clamped to 0..max, so raising the volume at max leaves it at max and lowering it at
            // 0 leaves it at 0.
            setStreamVolume(stream, Math.max(0, Math.min(getStreamMaxVolume(stream), getStreamVolume(stream) + direction)), flags);
        }
    }

    final StringBuilder events = new StringBuilder();
    /**
     * Each event is followed by a space, which is the form the final string comparisons expect.
     */
    final PlayerListener listener = (player, event, data) -> events.append(event).append(' ');

    @After
    public void tearDown() {
        // The threshold is static, so without this reset a value set in one test would carry into
        // the next.
        SoundPoolWrapper.mediaPlayerThreshold = 0;
    }

    private static Player create() {
        // Only the four header bytes are written; the playing time comes from ShadowMediaPlayer's
        // info provider, not from the data.
        return PlayerManager.createPlayerForTempFile(new ByteArrayInputStream(new byte[] {'R', 'I', 'F', 'F'}), "audio/x-wav");
    }

    @Test
    public void aMediaPlayerPlaysLoopsStopsAndReports() throws Exception {
        Context context = Robolectric.buildActivity(EmptyMidlet.class).create().get();
        // A temp file left by an earlier run is cleaned away when the game starts.
        String stale = "SndDmp" + PlayerManager.tempFileCounter.get() + ".tmp";
        // The file takes the name the counter would produce next, so it looks like one left by an
        // earlier run.
        new FileOutputStream(context.getFileStreamPath(stale)).close();
        // Clearing fileSizes leaves the manager with no entry for that file, as after a fresh
        // process start, before the second activity start runs the clean-up.
        PlayerManager.fileSizes.clear();
        Robolectric.buildActivity(EmptyMidlet.class).create();

        // Every source reports 1000 ms, so idling 1500 ms plays one pass to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Player player = create();
        assertTrue(player instanceof MediaPlayerWrapper);
        player.addPlayerListener(listener);
        player.realize();
        player.prefetch();
        assertEquals(Player.PREFETCHED, player.getState());
        player.start();
        assertEquals(Player.STARTED, player.getState());
        // After the 1000 ms sound ends the player falls back to PREFETCHED and reports endOfMedia.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Player.PREFETCHED, player.getState());

        // A loop count of -1 repeats without end: after 2500 ms, more than two passes, the player
        // is still STARTED.
        player.setLoopCount(-1);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
        // Back to one play: it ends on its own again.
        player.setLoopCount(1);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Player.PREFETCHED, player.getState());
        player.close();
        assertEquals(Player.CLOSED, player.getState());
        // Traced: one play gives started endOfMedia, the looping play gives started stopped, the
        // last play gives started endOfMedia, and close gives closed.
        assertEquals("started endOfMedia started stopped started endOfMedia closed ", events.toString());
    }

    @Test
    public void soundDataThatBreaksOffLeavesNoPartFile() {
        Context context = Robolectric.buildActivity(EmptyMidlet.class).create().get();
        String name = "SndDmp" + PlayerManager.tempFileCounter.get() + ".tmp";
        // The stream yields four bytes and then throws, so the write to the temp file fails
        // partway.
        PlayerManager.createPlayerForTempFile(new InputStream() {
            int sent;

            @Override
            public int read() throws IOException {
                if (sent++ < 4) {
                    return 'R';
                }
                throw new IOException("read failed");
            }
        }, "audio/x-wav");
        // The name was worked out before the call, so this checks the exact file the failed write
        // would have made.
        assertFalse(context.getFileStreamPath(name).exists());
    }

    @Test
    public void aSoundPoolPlayerReportsItsState() {
        DeviceIdProvider.setContext(Robolectric.buildActivity(EmptyMidlet.class).create().get());
        SoundPoolWrapper.mediaPlayerThreshold = 1000;
        Player player = create();
        assertTrue(player instanceof SoundPoolWrapper);
        player.addPlayerListener(listener);
        // This player goes to STARTED without realize or prefetch, and no time passes, so no
        // endOfMedia is expected.
        player.start();
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
        player.close();
        assertEquals(Player.CLOSED, player.getState());
        assertEquals("started stopped closed ", events.toString());
    }

    @Test
    @Config(shadows = SteppingAudioManager.class)
    public void theVolumeLevelIsAShareOfTheMusicStreamWhichMuteSilences() {
        Context context = Robolectric.buildActivity(EmptyMidlet.class).create().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        VolumeControl volume = (VolumeControl) ((Controllable) create()).getControl("VolumeControl");
        // Full level maps to the stream maximum, 50 to max / 2 in integer division, and 0 to
        // silence.
        volume.adjustLevel(100);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.adjustLevel(50);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.adjustLevel(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.adjustLevel(40);
        // The level reads back exactly as set.
        assertEquals(40, volume.getLevel());
        // A level read back and set again leaves the volume on its step.
        for (int step = 0; step <= max; step++) {
            // Runs every step from 0 to max, so converting level to step and back must land on the
            // same step at both ends and everywhere between.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
            volume.adjustLevel(volume.getLevel());
            assertEquals(step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // Muting is checked on the music stream itself, not only on the control's flag.
        volume.setMuted(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(volume.isMuted());
        volume.setMuted(false);
        assertFalse(volume.isMuted());
    }
}
