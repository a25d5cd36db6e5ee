/*
 * Runs a task like Android's AsyncTask. execute calls onPreExecute on the calling thread and
 * starts a new thread for doInBackground. postResult then sends the result to the activity's UI
 * thread for onPostExecute or onCancelled.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.os.Bundle;

import com.solsatra.android.startup.DeviceIdProvider;

public abstract class AsyncTaskBase
{
	boolean cancelled = false;
	
	public AsyncTaskBase()
	{
		cancelled = false;
	}
	
	final void postResult( final Integer result )
	{
		DeviceIdProvider.getActivity().runOnUiThread( new PostResultRunnable( this, result ));
	}
	
	protected void onPreExecute()
	{
	}

	protected void onPostExecute( Integer result )
	{
	}

	protected void onCancelled()
	{
	}
	
	/**
	 * Does not stop the background thread; it only picks which callback runs when the result is
	 * posted.
	 */
	public final void setCancelled( boolean flag )
	{
		cancelled = flag;
	}

	protected abstract Integer doInBackground( Bundle params );

	final public boolean isCancelled()
	{
		return cancelled;
	}
	
	final public void execute( Bundle params )
	{
		onPreExecute();

		Thread bkgrThread = new Thread( new DoInBackgroundRunnable( this, params ), "Thread-doInBG" );
		bkgrThread.start();
	}
}
