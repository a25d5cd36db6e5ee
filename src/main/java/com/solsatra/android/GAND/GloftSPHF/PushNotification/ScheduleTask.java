/*
 * Requests a logout and reports result 0 as success for error slot 4, anything else as failure -1;
 * unlike the login tasks it has no -2 case.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.os.Bundle;

class ScheduleTask extends AsyncTaskBase
{
	final PushNotificationReceiver pusher;

	ScheduleTask( PushNotificationReceiver pushnotificationreceiver )
	{
		pusher = pushnotificationreceiver;
	}

	@Override
	protected Integer doInBackground( Bundle params )
	{
 		int http_result = PushNotificationReceiver.requestLogout();

		if( http_result == 0 )
		{
			PushNotificationReceiver.setLastError( 4, 0 );
			pusher.notifyTaskSuccess( 4, 0 );
		}
		else
		{
			pusher.notifyTaskFailure( 4, -1, params );
		}

		return new Integer( 0 );
	}
}
