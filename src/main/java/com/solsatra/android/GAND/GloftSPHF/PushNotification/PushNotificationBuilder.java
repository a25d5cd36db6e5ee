/*
 * Collects notification fields through setters for a subclass to turn into a Notification, and
 * create picks that subclass by platform level. Fields are package-private so subclasses read them
 * directly. Setters return nothing, so calls cannot be chained.
 */
package com.solsatra.android.GAND.GloftSPHF.PushNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public abstract class PushNotificationBuilder {
    Context context;
    String  message;
    String  title;
    String  info;
    PendingIntent contentIntent;
    int      icon;
    long     when;
    boolean  autoCancel;

    public PushNotificationBuilder( Context context ) {
        this.context = context;
        
        message = null;
        title = null;
        contentIntent = null;
        icon = 0;       
        when = 0;
        // Auto-cancel starts on; icon and when stay 0 until their setters run.
        autoCancel = true; 
    }
    
    public static PushNotificationBuilder create(Context context)
    {
    	// API level 10 (GINGERBREAD_MR1) or lower gets RichNotification; 11 and above get
    	// ModernPushNotificationBuilder.
    	return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 
	      			? new RichNotification( context )
    				: new ModernPushNotificationBuilder( context ); 
    }
    
    public void setAutoCancel( boolean flag ) {
       autoCancel = flag;
    }
    
    public void setInfo( String text ) {
       info = text;
    }
    
    public void setIcon( int id ) {
       icon = id;
    }
    
    public void setTime( long time ) {
       when = time;
    }
    
    public void setMessage( String text ) {
        message = text;
    }

    public void setTitle( String text ) {
        title = text;
    }

    public void setContentIntent( PendingIntent intent ) {
        contentIntent = intent;
    }
    
    public abstract Notification buildNotification( String title, String message, int icon, long when, PendingIntent intent );
        
    public abstract Notification build();
}
