/*
 * Decides from stored preferences whether the current time falls in quiet hours, comparing minutes
 * since midnight with a start and an end bound that setHours can override.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.content.Context;

import java.util.Calendar;

public class QuietHours {

   /**
    * 480 and 1380 minutes, used when no bound has been stored.
    */
   static final int QUIET_START = 60*8;
   static final int QUIET_END = 60*23;
   
   static final boolean FLAG_ENABLED = true;

   // Replaces the window's bounds, in minutes since midnight.
   static void setHours( Context context, int start, int end ) {
      PushPreferences.getPreferences( context ).edit().putInt( "quietStart", start ).putInt( "quietEnd", end ).commit();
   }
   
   static void setEnabled( Context context, boolean flg ) {
      PushPreferences.setQuietHoursEnabled( context, flg ); 
   }
   
   static boolean isEnabled( Context context ) {
      return PushPreferences.isQuietHoursEnabled( context );
   }

   // true outside the 8:00 - 23:00 window (or the one setHours gave), when quiet hours are enabled
   static boolean isQuietTime( Context context ) {
      if( !PushPreferences.isQuietHoursEnabled(context) ) return false;
      
      Calendar calendar = Calendar.getInstance();
      // Minutes since midnight: 7:59 gives 479, below 480, so it is quiet; 23:00 gives 1380, not
      // above 1380, so it is not quiet.
      int least = calendar.get( Calendar.MINUTE ) + calendar.get( Calendar.HOUR_OF_DAY )*60;
      // The bounds are tested separately, so the window does not wrap: with start 1380 and end 480
      // every minute counts as quiet.
      return ( least < PushPreferences.getPreferences( context ).getInt( "quietStart", QUIET_START ) )
            || ( least > PushPreferences.getPreferences( context ).getInt( "quietEnd", QUIET_END ) );
   }
}
