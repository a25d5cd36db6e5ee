/*
 * Runs on the UI thread after the background work and picks onCancelled or onPostExecute by the
 * task's cancelled flag at that moment, swallowing any exception they throw.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

class PostResultRunnable implements Runnable
{
	final AsyncTaskBase owner;
	final Integer result;

	PostResultRunnable( AsyncTaskBase task, Integer result )
	{
		owner = task;
		this.result = result;
	}

	@Override
	public void run()
	{
		try
		{
			if( owner.cancelled )
			{
				owner.onCancelled();
			}
			else
			{
				owner.onPostExecute( result );
			}
		}
		catch( Exception e )
		{
		}
	}
}
