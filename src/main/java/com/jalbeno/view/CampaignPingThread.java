package com.jalbeno.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import com.inmobi.ads.device.AppConfig;
import com.jalbeno.view.device.CampaignPinger;

/*
 * Thread that pings the campaign and, on success, stores a flag in the shared preferences
 */
class CampaignPingThread extends Thread {

	private static final AtomicBoolean running = new AtomicBoolean();
	private final Context context;
	private final String campaignId;
	private final SharedPreferences.Editor prefsEditor;

	CampaignPingThread( Context context, String campaignId, SharedPreferences.Editor prefsEditor )
	{
		this.context = context;
		this.campaignId = campaignId;
		this.prefsEditor = prefsEditor;
	}

	/** Starts the ping while its flag is not stored in the ad preferences and no ping runs, so it succeeds once. */
	static void startOnce( Context context, String campaignId )
	{
		SharedPreferences prefs = context.getSharedPreferences( "ads", Context.MODE_PRIVATE );
		if ( !prefs.contains( "InMobi_Prefs_key" ) && running.compareAndSet( false, true ) )
		{
			new CampaignPingThread( context, campaignId, prefs.edit() ).start();
		}
	}

	@Override
	public void run()
	{
		CampaignPinger pinger = new CampaignPinger( context, this.campaignId );
		// ping() blocks only this thread; on failure nothing is written.
		boolean isSuccess = pinger.ping();
		if ( AppConfig.DEBUG )
		{
			String message = "Ping Status: " + isSuccess;
		}
		if ( isSuccess )
		{
			// Only a successful ping writes the flag. commit() writes synchronously, which happens
			// on this thread and not on the caller's.
			prefsEditor.putString( "InMobi_Prefs_key", "InMobiAdCampaign" );
			prefsEditor.commit();
		}
		running.set( false );
	}
}
