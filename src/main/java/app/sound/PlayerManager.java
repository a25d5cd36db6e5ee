package app.sound;

import android.content.Context;

import com.solsatra.android.startup.DeviceIdProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A factory class for creating Player objects.
 **/
public final class PlayerManager 
{  
	static Player currentPlayer;
	private static final int BUFFER_SIZE = 4096;

	static AtomicInteger tempFileCounter = new AtomicInteger(0);

	static Hashtable fileSizes = new Hashtable();
	private static final byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Creates a Player that plays back the given stream.
     */
    public static Player createPlayer(InputStream stream, String type, int idx)
    {
    	Player p;
    	// The file name depends only on idx. A second stream with the same idx finds the file
    	// present and is never read.
    	String fname = writeTempFile(stream, idx);
    	
    	// Files larger than the threshold go to MediaPlayer and the rest to SoundPool. While the
    	// threshold is 0, every non-empty file uses MediaPlayer.
    	if(fileSize(fname) > SoundPoolWrapper.mediaPlayerThreshold){
    		p = new MediaPlayerWrapper(fname,stream);
    	}
    	else{
    		p = new SoundPoolWrapper(fname,stream);
    	}
    	
    	return p;
    }
    /**
     * Writes into the app's private files directory and returns the name even when opening or
     * writing fails.
     */
    private static String writeTempFile(InputStream stream, int idx){
		String fpath;
		FileOutputStream fos = null;
		fpath = new String("SndDmp"+idx+".tmp");
		try
		{
			// an existing temp file is reused as it is
			DeviceIdProvider.getContext().openFileInput(fpath).close();
		}
		catch(Exception e)
		{
			try{
				fos = DeviceIdProvider.getContext().openFileOutput(fpath, Context.MODE_PRIVATE);
			}
			catch(Exception e1){
				// ignored
				return fpath;
			}
		
			try {
				int l;
				int fsize=0;
				while (true)
				{
					l = stream.read(buffer);
					if (l < 0)
						break;
					fos.write(buffer, 0, l);
					fsize+=l;
				}
				fos.close();
				// Stored only after a complete copy, keyed by file name, with the byte count as an
				// Integer.
				fileSizes.put(fpath, fsize);
			} catch (IOException e1) {
				// A part copy is not kept: the player gets no file, as when the open fails.
				try {
					fos.close();
				} catch (IOException e2) {
				}
				DeviceIdProvider.getContext().deleteFile(fpath);
			}
		}
    	return fpath;
    }
    private static int fileSize(String fname){
		Integer size = (Integer)fileSizes.get(fname);
		return size != null ? size.intValue() : (int)DeviceIdProvider.getContext().getFileStreamPath(fname).length();
    }
    
    public static final String DEVICE_TONE_URI = "device://tone";

    public static void playTone(int note, int duration, int volume)
    {
    }

	public static Player createPlayerForTempFile(InputStream inputstream,
			String s) {
		Player res = null;
		// The counter gives each call a new name starting at SndDmp0.tmp. These names share the
		// pattern that createPlayer builds from idx.
		String fname = writeTempFile(inputstream, tempFileCounter.getAndIncrement());

    	if(fileSize(fname) > SoundPoolWrapper.mediaPlayerThreshold) res = new MediaPlayerWrapper(fname,inputstream);
    	else res = new SoundPoolWrapper(fname,inputstream);
		
		return res;
	}

    /**
     * Returns a list of supported content types for a specific protocol.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return null;
    }

    /**
     * Returns a list of supported protocols for a specific content type.
     */
    public static String[] getSupportedProtocols(String contentType) {
        return null;
    }

	public static Player createPlayerFromLocator(String locator) {
		return null;
	}
    
}
