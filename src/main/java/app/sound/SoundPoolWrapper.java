package app.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.InputStream;

/**
 * Player backed by one shared static SoundPool. Each instance holds one loaded sound and the
 * stream of its latest start.
 */
public class SoundPoolWrapper implements Controllable, Player
{
	/**
	 * Files larger than this many bytes go to MediaPlayerWrapper instead. PlayerManager reads the
	 * value on every create.
	 */
	public static int mediaPlayerThreshold = 0;
	public static int maxStreams = 10;
	public static int srcQuality = 100;
	/**
	 * Static fields initialise in textual order, so maxStreams and srcQuality are set before this
	 * pool is built. Changing them later does not affect the pool.
	 */
	public static SoundPool soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, srcQuality);
	private static final int BUFFER_SIZE = 4096;
	private static final byte[] buffer = new byte[BUFFER_SIZE];
	
	public static boolean playbackDisabled = false;
	
    public static final int UNREALIZED = 100;

    public static final int REALIZED = 200;

    public static final int PREFETCHED = 300;

    public static final int STARTED = 400;

    public static final int CLOSED = 0;

    public static final long TIME_UNKNOWN = -1L;
    
    public int state;

    public int soundId;

    public int streamId;

    public float rate;

    protected boolean looping;
    
    private String fileName;

    private final PlayerListeners listeners = new PlayerListeners();

    public static boolean needsReload = false;


    /**
     * SoundPool.load returns soundId at once while loading continues in the background. A play
     * before loading finishes gives no sound.
     */
    protected SoundPoolWrapper(String filePath, InputStream inputStream)
    {	
        state = CLOSED; // the current state of this player
        soundId = 0;
        streamId = 0;
        rate = 0.0F;
        looping = false;
        
        fileName = filePath;

        // PlayerManager wrote filePath into the files directory, so the absolute path is built
        // from there.
        soundId = soundPool.load(DeviceIdProvider.getContext().getFilesDir()+"/"+filePath, 1);
    }
    public static void cleanTempFiles(Context context)
    {
		try{
			String[] filesList = context.fileList();
			if(filesList == null) return;
			for(int i = 0; i< filesList.length; ++i){
				String fileName = filesList[i];
				if(fileName!=null && fileName.endsWith(".tmp")){
					context.deleteFile(fileName);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * The pool is shared, so after this every instance reaches a null soundPool.
     */
    public static void release()
    {
        soundPool.release();
        soundPool = null;
    }

    @Override
    public void addPlayerListener(PlayerListener playerListener)
    {
        listeners.add(playerListener);
    }

    @Override
    public void removePlayerListener(PlayerListener playerListener)
    {
        listeners.remove(playerListener);
    }

    /**
     * Closes the player and frees all relative resources.
     */
    @Override
    public void close()
    {

        try
        {
            looping = false;
            // With soundId set to 0, start does nothing.
            soundPool.unload(soundId);
            soundId = 0;
            state = CLOSED;
            DeviceIdProvider.getContext().deleteFile(fileName);
            listeners.notify(this, PlayerListener.CLOSED);
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * Gets one of the player's controls.
     */
    @Override
    public Control getControl(String controlType)
    {
    	 if ("VolumeControl".equals(controlType))
    		return new AudioVolumeControl(DeviceIdProvider.getContext().getSystemService(Context.AUDIO_SERVICE));
    	 if ("RateControl".equals(controlType)) 
    		 return new RateControl(this, this);
    	return null;
    }

    /**
     * Gets the content type delivered by this player.
     * 
     * @return a <code>String</code> describing the content type
     */
    @Override
    public String getContentType()
    {
            return null;
    }

    /**
     * Gets the duration of the media. Not known for SoundPool sounds.
     * 
     * @return always 0
     */
    @Override
    public long getDuration()
    {
        return 0L;
    }

    /**
     * Gets the current state of this player: STARTED after start, PREFETCHED after stop, CLOSED
     * before the first start and after close or deallocate.
     */
    @Override
    public int getState()
    {
        return state;
    }

    /**
     * Sets the current media time. Not supported for SoundPool sounds.
     * 
     * @param now
     *            the new current media time in microseconds
     * @return always 0
     */
    @Override
    public long setMediaTime(long now)
    {
        return 0L;
    }

    /**
     * Sets the number of times the player will repeat playing the source media.
     * 
     * @param count
     *            the number of repeats <br>
     *            <code>-1</code> loops indefinitely <br>
     *            <code>0,1</code> plays the source once only (one does not mean repeat once) <br>
     *            <code>>1</code> loops the source media.
     */
    @Override
    public void setLoopCount(int count)
    {
        // Once looping is on, only 0 or 1 changes it, and stop also clears it.
        if (looping && !((count <= 1) && (count >= 0)))
        {
            return;
        }
        if ((count <= 1) && (count >= 0))
        {
            looping = false;
        }
        else
        {
            // Takes effect at the next start, which passes -1 to SoundPool.play to loop forever. A
            // running stream is not changed.
            looping = true;
        }

    }

    public boolean isLooping()
    {
        return looping;
    }

    /**
     * Starts the Player as soon as possible.
     * 
     */
    @Override
    public void start()
    {
        if (playbackDisabled) return;
    
    	// 0 means the sound was never loaded or has been unloaded.
    	if (soundId == 0)
        {
            return;
        }
    	try {
	    	// Each call starts a new stream at full left and right volume, priority 1 and normal
	    	// rate. streamId keeps only the latest, so earlier streams cannot be stopped or
	    	// rate-changed through this object.
	    	streamId = soundPool.play(soundId, 1f, 1f, 1, looping ? -1 : 0, 1f);
	    	state = STARTED;
	    	listeners.notify(this, PlayerListener.STARTED);
    	}catch (Exception e) {
    		// ignored
    	}
    }

    @Override
    public void stop()
    {
    	// Stops only the stream from the latest start.
    	looping = false;
    	soundPool.stop(streamId);
    	state = PREFETCHED;
    	listeners.notify(this, PlayerListener.STOPPED);
    }
    @Override
    public Control[] getControls()
    {
        // Two entries, volume first and then rate.
        Control[] tab = new Control[2];
        tab[0] = getControl("VolumeControl");
        tab[1] = getControl("RateControl");
        return tab;
    }
    /**
     * Acquires predetermined resources and objects and places the Player in the <code>REALIZED</code>
     * state. Not implemented.
     * 
     */
    @Override
    public void realize()
    {
    }

    /**
     * Prefetches all the necessary data to play back this Player. Not implemented.
     * 
     */
    @Override
    public void prefetch()
    {
    }

    /**
     * Deallocates the resources used by this player to allow other resources to gain access to
     * them.
     * 
     */
    @Override
    public void deallocate()
    {
        
        // Unlike close, this keeps the temp file. Clearing soundId makes start do nothing from now
        // on.
        try
        {
            soundPool.unload(soundId);
            soundId = 0;
            looping = false;
            state = CLOSED;
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    /**
     * Gets the current media time. Not implemented.
     * 
     */
    @Override
    public long getMediaTime()
    {
        return 0L;
    }
}
