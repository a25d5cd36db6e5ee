/*
 * Registers a device user under a stored or newly generated ID, using that ID as both login and
 * password for the token, then reports success or failure for error slot 0 to the receiver.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

class RandomUserTask extends AsyncTaskBase
{
	final PushNotificationReceiver pusher;

	RandomUserTask( PushNotificationReceiver pushnotificationreceiver )
	{
		pusher = pushnotificationreceiver;
	}

	@Override
	protected Integer doInBackground( Bundle params )
	{
		SharedPreferences preferences = PushPreferences.getPreferences( (Context) PushNotificationReceiver.activityRef.get() );		 
		boolean register = false;

		String userId = preferences.getString( "RandomUserID", null );
        if( PushNotificationReceiver.isNullOrEmpty( userId ) )
        	userId = PushNotificationReceiver.generateUserId();
           
       String accessToken = PushNotificationReceiver.fetchAccessTokenWithRetry( userId, userId, "android", 0 );

       // Registration happens only with a non-empty token, and only a result of 0 counts as
       // success.
       if( !PushNotificationReceiver.isNullOrEmpty( accessToken ) )
       {
	    	   int http_result = PushNotificationReceiver.registerDeviceUser( userId, accessToken );
	    	   preferences.getString( "RandomUserID", null );   
	
	    	   if( http_result == 0 )
	    		   register = true;           	
       }

        if( register )
        {
     	    PushNotificationReceiver.setLastError( 0, 0 );
    	    pusher.notifyTaskSuccess( 0, 0 );
        }
        else
        {
        	// Failure is reported as -2 when slot 0 holds 1003 or 1000 or slot 5 holds 2002,
        	// otherwise as -1.
        	if( PushNotificationReceiver.getLastError( 0 ) == 1003 || PushNotificationReceiver.getLastError( 0 ) == 1000 || PushNotificationReceiver.getLastError( 5 ) == 2002 )
        	{
           		pusher.notifyTaskFailure( 0, -2, params );
        	}
        	else
        	{
           		pusher.notifyTaskFailure( 0, -1, params );
        	}
        }
        
        // Always 0; outcomes reach the receiver only through the notify calls.
        return new Integer( 0 );
	}
}
