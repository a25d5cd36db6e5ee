/*
 * Handles alarm broadcasts for locally scheduled notifications and the boot-completed broadcast.
 * On boot it reschedules stored alarms. On an alarm it reads the message bundle from the intent
 * extras, filters it, sets the receiver's static debug state, builds and shows the notification,
 * and removes the alarm when it carries an ID.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class LocalPushReceiver extends BroadcastReceiver {
	/*
	 * This function receives intents from the AlarmManager when an alarm is
	 * fired, and the boot completed broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any Exception is swallowed, so a bad extra drops the notification instead of escaping to
		// the system.
		try {
			PushScheduler.setContext(context);

		   if( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) )
		   {
			   // on boot, reschedule alarms
			   PushScheduler.rescheduleAlarms();
		   }
		   else
		   {
		      // check if we have preferences for notifications set
		      if( !PushPreferences.areNotificationsEnabled( context ) ) return;
				
		      
		      Bundle extras = intent.getExtras();
		      if ( extras == null ) return;
		      
		      // The bundle key is the package name plus ".alarm_content", e.g. "a.b.alarm_content"
		      // for package "a.b".
		      Bundle alarm_content = extras.getBundle( context.getPackageName() + ".alarm_content" );
		      if ( alarm_content == null ) return;

		      // read message
		      String body = "";
		      // Keys missing from the bundle keep their empty default; a value that is not a
		      // String throws ClassCastException and is dropped by the outer catch.
		      String subject = "";
		      String type = "";
		      String url = "";
		      String lID = "";
				
		      Set<String> ks = alarm_content.keySet();
		      for (Iterator<String> i = ks.iterator(); i.hasNext();) {
		         String key = i.next();			 
		         if ( key.equals( "body" ) ) {
		        	 body = (String)alarm_content.get( "body" );
		         } else if ( key.equals( "subject" ) ) {
		        	 subject = (String)alarm_content.get( "subject" );
		         } else if ( key.equals( "type" ) ) {
		        	 type = (String)alarm_content.get( "type" );
		         } else if ( key.equals( "url" ) ) {
		        	 url = (String)alarm_content.get( "url" );
		         } else if ( key.equals( "lID" ) ) {
		        	 lID = (String)alarm_content.get( "lID" );
		         }
		      }
		      
		      if( "".equals( body ) ) return;
		      if( PushNotificationReceiver.isBlockedDevice( type ) ) return;
		                  
		      // check if notification is debug-only
		      if( alarm_content.containsKey("customIcon") )
		      {
		    	  PushNotificationReceiver.debugMode = true;
		    	  PushNotificationReceiver.lastErrorMessage = (String)alarm_content.get("customIcon");
		      }
		      else
		      {
		    	  // normal notification
		    	  PushNotificationReceiver.debugMode = false;
		    	  PushNotificationReceiver.lastErrorMessage = null;
		      }
                      
		      // create intent
		      Intent content_intent = PushNotificationReceiver.createIntentForType( context, body, type, url, alarm_content );
		      
		      // display notification
		      PushNotificationReceiver.showNotification( context, body, subject, content_intent );
		      
		      // Removing the alarm after showing it makes each ID fire once; an alarm without lID
		      // is left in place.
		      if( lID.length() > 0 )
		      {
		    	 PushScheduler.removeAlarm( lID );
		      }
		   }
		} catch (Exception e) {
		}
	}
}
