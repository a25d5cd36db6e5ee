package app.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Player backed by an Android MediaPlayer that reads a temp file from app-private storage. The
 * state field starts at CLOSED.
 */
public class MediaPlayerWrapper implements Controllable, Player{

	/** Use this value to indicate an unknown time duration.
     */
    public static final long TIME_UNKNOWN = -1;
    /**
     * Static switches shared by every instance. playbackDisabled makes start return at once, and
     * needsReload makes start reset and reload the source each time.
     */
    public static boolean playbackDisabled = false;
    public static boolean needsReload = false;

	// Defined values for <code>state</code>.
	/** The <code>Player</code> has been created but not realized. */
	public static final int UNREALIZED = 100;
	/** The <code>Player</code> is 
	 * realized.
	 */
	public static final int REALIZED = 200;
	/** The <code>Player</code> is prefetched.
	 */
	public static final int PREFETCHED = 300;
	/** The <code>Player</code> is started. */
	public static final int STARTED = 400;
	/** The <code>Player</code> is closed.
	 */
	public static final int CLOSED = 0;

   public int state = CLOSED; // the current state of this player

   public MediaPlayer mediaPlayer = null;

   protected boolean looping = false;
   private String sourceId;

   final PlayerListeners listeners = new PlayerListeners();

   /**
    * inputStream is not read here, because the data comes from the file named filePath. The player
    * is left unprepared.
    */
   protected MediaPlayerWrapper(String filePath, InputStream inputStream){

       sourceId = filePath;

       mediaPlayer = new MediaPlayer();
       // When playback ends, the listener sets state to PREFETCHED and rewinds.
       mediaPlayer.setOnCompletionListener(new CompletionListener(this));
       try
       {
           FileInputStream fileInputStream = DeviceIdProvider.getContext().openFileInput(sourceId);
           mediaPlayer.setDataSource(fileInputStream.getFD());
       }
       catch (Exception e)
       {
           // the player is left without a data source
       }
       // we do not realize the player
   }

    /**
     * Deletes every file ending in .tmp in the context's files directory, which covers the SndDmp
     * names that PlayerManager writes.
     */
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
 * setDataSource is only accepted in MediaPlayer's idle state, so callers reset first.
 */
private void loadSource(String s)
{
        try
        {
            FileInputStream fileInputStream = DeviceIdProvider.getContext().openFileInput(s);
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
        }
        catch (Exception e)
        {
            // ignored
        }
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

    // The temp file is deleted after release, whether or not playback ever started.
    try
    {
        looping = false;
        mediaPlayer.release();
        state = CLOSED;
        DeviceIdProvider.getContext().deleteFile(sourceId);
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
    // Returns a new control object on each call, wrapping the system AudioManager.
    if ("VolumeControl".equals(controlType))
    	return new AudioVolumeControl(DeviceIdProvider.getContext().getSystemService(Context.AUDIO_SERVICE));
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
 * Gets the duration of the media.
 *
 * @return The duration of the media as reported by the MediaPlayer
 */
@Override
public long getDuration()
{
    // Milliseconds, as MediaPlayer reports them.
    return (long) mediaPlayer.getDuration();
}

/**
 * Gets the current state of this player.
 *
 * @return <code>UNREALIZED</code>, <code>REALIZED</code>,
 * <code>PREFETCHED</code>, <code>STARTED</code>, or <code>CLOSED</code>                
 */
@Override
public int getState()
{
    // Returns the state tracked by this class and CompletionListener. MediaPlayer's own state is
    // not queried.
    return mediaPlayer != null ? state : CLOSED;
}

/**
 * Sets the current media time.
 *
 * @param now the new current media time in microseconds
 * @return always 0
 */
@Override
public long setMediaTime(long now)
{
    // Converts microseconds to milliseconds, so 2,500,000 becomes 2500. The int cast wraps for
    // times above about 24.8 days.
    int newMediaTime = (int) (now / 1000);
    try
    {
        mediaPlayer.seekTo(newMediaTime);
    }
    catch (Exception e)
    {
        // ignored
    }
    return 0L;
}

/**
 * Sets the number of times the player will repeat
 * playing the source media.
 *
 * @param count the number of repeats
 * <br><code>-1</code> loops indefinitely
 * <br><code>0,1</code> plays the source once only
 * (one does not mean repeat once)
 * <br><code>>1</code> loops the source media.
 */
@Override
public void setLoopCount(int loop)
{
    // Once looping is on, only 0 or 1 changes it, and any other count is ignored.
    if (looping && !((loop <= 1)&&(loop >= 0)))
    {
        return;
    }
    if ((loop <= 1)&&(loop >= 0))
    {
        looping = false;
        mediaPlayer.setLooping(false);
    }
    else
    {
        // Any negative count, or any count above 1, loops endlessly. No finite repeat count is
        // kept.
        looping = true;
        mediaPlayer.setLooping(true);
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

    if(mediaPlayer == null)
    {
        return;
    }
    try
    {
        // reset, setDataSource and prepare must run in this order to bring MediaPlayer from idle
        // back to prepared.
        if(needsReload)
        {
            mediaPlayer.reset();
            loadSource(sourceId);
            mediaPlayer.prepare();
        }
        else
        {
            // The first start after construction prepares here. If that fails, the exception from
            // mediaPlayer.start is caught below.
            if(state < PREFETCHED)
            {
                prefetch();
            }
        }
        mediaPlayer.start();
        // Reached only if mediaPlayer.start returned without throwing.
        state = STARTED;
        listeners.notify(this, PlayerListener.STARTED);
    }
    catch (Exception e)
    {
        // ignored
    }
}

@Override
public void stop()
{
    looping = false;

    // A playing player is paused and keeps its position. Otherwise it is reset, reloaded and
    // prepared, so the next start plays from the beginning.
    if (mediaPlayer.isPlaying())
{
        mediaPlayer.pause();
}
    else
    {
        mediaPlayer.reset();
        loadSource(sourceId);
        try {
        	mediaPlayer.prepare();
        } catch (Exception e1) {
			e1.printStackTrace();
		}
    }

    state = PREFETCHED;
    listeners.notify(this, PlayerListener.STOPPED);
}

@Override
public Control[] getControls()
{
    // Always one entry, the volume control.
    Control[] tab = new Control[1];
    tab[0] = getControl("VolumeControl");
    return tab;
}

/**
 * Acquires predetermined resources and objects and places the Player in the <code>REALIZED</code>
 * state.
 *
 */
@Override
public void realize()
{
}

/**
 * Prefetches all the necessary data to play back this Player.
 *
 */
@Override
public void prefetch()
{
	// prepare blocks until the file is ready, and state changes only on success.
	try
	{
		mediaPlayer.prepare();
		state = PREFETCHED;
	}
	catch (Exception e)
	{
        // ignored
	}
}

/**
 * Deallocates the resources used by this player to allow other
 * resources to gain access to them.
 *
 */
@Override
public void deallocate()
{
    // Unlike close, this keeps the temp file. A released MediaPlayer cannot be prepared again, so
    // a later start throws inside its catch.
    try
    {
        mediaPlayer.release();
        looping = false;
        state = CLOSED;
    }
    catch (Exception e)
    {
        // ignored
    }
}

/**
 * Gets the current media time.
 *
 */
@Override
public long getMediaTime()
{
    // Milliseconds, matching getDuration but not the microseconds that setMediaTime takes.
    return (long) mediaPlayer.getCurrentPosition();
}

}
