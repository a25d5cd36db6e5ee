/*
 * Runs postGcmMessage in the background with the j-prefixed fields of the bundle. On an error
 * result it reports code -1 for request type 2 through notifyTaskFailure. On success it adds the
 * push id and request id to the same bundle, records last error 0 and reports code 0. It returns 0
 * in both cases.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.os.Bundle;

class SendMessageTask extends AsyncTaskBase
{
	final PushNotificationReceiver pusher;

	SendMessageTask( PushNotificationReceiver pushnotificationreceiver )
	{
		pusher = pushnotificationreceiver;
	}

	@Override
	protected Integer doInBackground( Bundle params )
	{
		String pushid = PushNotificationReceiver.postGcmMessage( params.getString( "juid" ), params.getString( "jlbl" ), params.getString( "jbdy" ),
				params.getString( "jdly" ), params.getString( "jtkn" ), params.getString( "jxtr" ) );

		// A failed send is retried while jrtry allows; a sent one reports its push id and request id.
		if( PushNotificationReceiver.RESULT_ERROR.equals( pushid ) )
		{
			pusher.notifyTaskFailure( 2, -1, params );
		}
		else
		{
			params.putString( "pn_push_id", pushid );
			params.putString( "pn_request_id", params.getString( "jrqst" ) );
			PushNotificationReceiver.setLastError( 2, 0 );
			pusher.notifyTaskFailure( 2, 0, params );
		}

		return new Integer( 0 );
	}
}
