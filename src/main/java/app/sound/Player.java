package app.sound;

/**
 * The primary interface for controlling a Player.
 */
public interface Player 
{
    // Defined values for <code>state</code>.
    /** The <code>Player</code> has been created but not realized. */
    public static final int UNREALIZED = 100;
    /** The <code>Player</code> is realized. */
    public static final int REALIZED = 200;
    /** The <code>Player</code> is prefetched. */
    public static final int PREFETCHED = 300;
    /** The <code>Player</code> is started. */
    public static final int STARTED = 400;
    /** The <code>Player</code> is closed. */
    public static final int CLOSED = 0;    
    /** Use this value to indicate an unknown time duration. */    
    public static final long TIME_UNKNOWN = -1;
    
    /** Adds a PlayerListener. */
    public void addPlayerListener(PlayerListener playerListener);
    /** Removes a PlayerListener. */
    public void removePlayerListener(PlayerListener playerListener);
    /** Closes the player and frees all relative resources. */
    public void close();
    /** Gets one of the player's controls. */
    public Control getControl(String controlType);
    /** Gets an array of the player's controls. */
    public Control[] getControls();
    /** Gets the content type delivered by this player. */    
    public String getContentType();    
    /** Gets the duration of the media. */    
    public long getDuration();
    /** Gets the current state of this player. */
    public int getState();
    /** Sets the current media time. */    
    public long setMediaTime(long now);
    /** Sets the number of times the player will repeat playing the source media. */    
    public void setLoopCount(int count);
    /** Starts the Player as soon as possible. */
    public void start();
    /** Stops the Player. */
    public void stop();
    /** Acquires predetermined resources and objects and places the Player in the <code>REALIZED</code> state. */
    public void realize();
    /** Prefetches all the necessary data to play back this Player. */
    public void prefetch();
    /** Deallocates the resources used by this player to allow other resources to gain access to them. */
    public void deallocate();
    /** Gets the current media time. */
    public long getMediaTime();  
}
