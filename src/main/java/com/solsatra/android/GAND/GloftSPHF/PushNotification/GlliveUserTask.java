/*
 * Logs a user in with the credentials under "juid" and "jusrpss", fetches an access token and
 * registers the user, then reports success or failure for error slot 1 to the receiver. Token
 * fetch errors are read from slot 5 and copied into slot 1 when they stop the task.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

class GlliveUserTask extends AsyncTaskBase
{
	final PushNotificationReceiver pusher;

	GlliveUserTask( PushNotificationReceiver pushnotificationreceiver )
	{
		pusher = pushnotificationreceiver;
	}
			
	@Override
	protected Integer doInBackground( Bundle params )
	{
		String new_login = params.getString( "juid" );	
		String new_pssw = params.getString( "jusrpss" );	
		SharedPreferences preferences = PushPreferences.getPreferences( (Context) PushNotificationReceiver.activityRef.get() );
		boolean register = true;
			
		// get token
		String accessToken = PushNotificationReceiver.fetchAccessTokenWithRetry( new_login, new_pssw, "gllive", 1 );
			
		// Only error 0 or 2001 from the token fetch lets registration go ahead; any other value
		// fails the task.
		if( PushNotificationReceiver.getLastError(5) == 0 || PushNotificationReceiver.getLastError(5) == 2001 )
		{
			if( !PushNotificationReceiver.isNullOrEmpty( accessToken ) )
			{
				int http_result = PushNotificationReceiver.registerLiveUser( new_login, accessToken );
				if( http_result != 0 )
				{
					register = false;
				}
				preferences.getString( "UserID", null ); 
			}
			else
			{
				register = false;
			}
		}
		else
		{
			// report the last recorded error for this request
			register = false;
			PushNotificationReceiver.setLastError(1, PushNotificationReceiver.getLastError(5));
		}

		if( register )
		{
			PushNotificationReceiver.setLastError(1, 0);
			pusher.notifyTaskSuccess( 1, 0 );
		}
		else
		{
			// Codes 3001, 1000 and 2002 in slot 1 are reported as -2, every other failure as -1.
			if( PushNotificationReceiver.errorCodes[1] == 3001 || PushNotificationReceiver.errorCodes[1] == 1000 || PushNotificationReceiver.errorCodes[1] == 2002 )
			{
				pusher.notifyTaskFailure( 1, -2, params );
			}
			else
			{
				pusher.notifyTaskFailure( 1, -1, params );
			}
		}
		
		// The return value is always 0; the outcome reaches the receiver only through the notify
		// calls.
		return new Integer( 0 );
	}
}
