/*
 * Body of the worker thread that execute starts: runs the task's doInBackground and passes its
 * result to postResult.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.os.Bundle;

class DoInBackgroundRunnable implements Runnable
{
	final AsyncTaskBase owner;
	final Bundle params;

	DoInBackgroundRunnable( AsyncTaskBase task, Bundle params )
	{
		owner = task;
		this.params = params;
	}

	@Override
	public void run()
	{
		// A null return would throw here on unboxing, so postResult would not run.
		int result = owner.doInBackground( params );

		owner.postResult( result );
	}
}
