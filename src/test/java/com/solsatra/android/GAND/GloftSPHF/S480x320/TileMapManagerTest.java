package com.solsatra.android.GAND.GloftSPHF.S480x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.lifecycle.Platform;
import app.sound.Player;
import app.sound.SoundPoolWrapper;

import com.solsatra.android.startup.DeviceIdProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The six-slot sound queue: commands queued per slot run on processSoundQueue. */
@RunWith(RobolectricTestRunner.class)
public class TileMapManagerTest {

    public static class SoundActivity extends Platform {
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

    @After
    public void tearDown() {
        SoundPoolWrapper.mediaPlayerThreshold = 0;
    }

    @Test
    public void queuedSoundsPlayByPriorityAndStop() {
        DeviceIdProvider.setContext(Robolectric.buildActivity(SoundActivity.class).create().get());
        SoundPoolWrapper.mediaPlayerThreshold = 1000;
        TileMapManager.initSoundSystem(0);
        TileMapManager.loadSound(new byte[] {'R', 'I', 'F', 'F'}, 1, 3, false, 0);
        TileMapManager.loadSound(new byte[] {'R', 'I', 'F', 'F'}, 1, 4, false, 0);

        // Nothing plays before the queue is processed.
        TileMapManager.playSound(0, 3, 1, 80, 1);
        assertNull(TileMapManager.getPlayer(0));
        TileMapManager.processSoundQueue();
        assertEquals(3, TileMapManager.getSlotId(0));
        assertEquals(Player.STARTED, TileMapManager.getPlayer(0).getState());

        // A lower priority (a larger value) does not take a slot that is playing.
        TileMapManager.playSound(0, 4, 1, 80, 2);
        TileMapManager.processSoundQueue();
        assertEquals(3, TileMapManager.getSlotId(0));
        // Another slot plays it.
        TileMapManager.playSound(1, 4, 1, 80, 2);
        TileMapManager.processSoundQueue();
        assertEquals(4, TileMapManager.getSlotId(1));

        TileMapManager.stopSlot(0);
        TileMapManager.processSoundQueue();
        assertEquals(-1, TileMapManager.getSlotId(0));
        assertNull(TileMapManager.getPlayer(0));
        assertEquals(4, TileMapManager.getSlotId(1));
    }
}
