/*
 * VolumeControl over the Android music stream that uses the stream's own step numbers as levels;
 * adjustLevel raises or lowers the volume one step at a time through AudioManager and reads the
 * level back after each step.
 */
package app.sound;

import android.media.AudioManager;

import app.lifecycle.Platform;
import app.ui.output.VolumeControl;

final class AudioStreamVolumeControl implements VolumeControl
{
    public AudioStreamVolumeControl(Object a)
    {
        // The argument must be an AudioManager; anything else throws ClassCastException.
        this.audioManager = (AudioManager) a;
    }
    @Override
    public void setMuted(boolean mute) 
	{
		audioManager.setStreamMute(android.media.AudioManager.STREAM_MUSIC, mute);
	}
    @Override
    public int getLevel() 
    {
    	return audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
    }    
    
    // steps the music volume towards value until it stops changing
    @Override
    public int adjustLevel(int value)
    {        
        int actualValue = getLevel();
        int tempValue = actualValue;        
        
        if ( value < actualValue )
        {
        	while ( value < actualValue )
        	{
        		// While Platform.volumeLocked is set no step is taken, so the next reading equals
        		// the last one and the loop ends after one pass.
        		if ( !Platform.volumeLocked )
        			audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
        		actualValue = getLevel();
        		// Ending on an unchanged reading stops the loop at the stream's minimum or maximum
        		// instead of looping forever.
        		if ( tempValue == actualValue )
        			break;
        		tempValue = actualValue;        		
        	}
        }
        else
        	if ( value > actualValue )
        	{
        		while ( value > actualValue )
            	{
    	    		if ( !Platform.volumeLocked )
    	    			audioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);
            		actualValue = getLevel();
            		if ( tempValue == actualValue )
            			break;
            		tempValue = actualValue;            		
            	}
        	}
        
        return actualValue;
    }
    @Override
    public boolean isMuted()
    {
        return audioManager.isStreamMute(android.media.AudioManager.STREAM_MUSIC);
    }
    private static final int STREAM_MUSIC = 3;
    AudioManager audioManager;
}
