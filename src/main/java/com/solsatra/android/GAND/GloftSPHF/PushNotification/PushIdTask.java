/*
 * Deletes the message under "jphid" and reports back through notifyTaskFailure with code 0 on
 * every outcome.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.os.Bundle;

class PushIdTask extends AsyncTaskBase
{
	final PushNotificationReceiver pusher;

	PushIdTask( PushNotificationReceiver pushnotificationreceiver )
	{
		pusher = pushnotificationreceiver;
	}

	@Override
	protected Integer doInBackground( Bundle params )
	{
		String pushid = params.getString( "jphid" );

		int http_result = PushNotificationReceiver.deleteMessage( pushid );

		// Writes into the caller's bundle; the result is stored as text, so 0 becomes "0".
		params.putString( "pn_push_id", pushid );	 						
		params.putString( "pn_result", "" + http_result );
		pusher.notifyTaskFailure( 3, 0, params );

		return new Integer( 0 );
	}
}
