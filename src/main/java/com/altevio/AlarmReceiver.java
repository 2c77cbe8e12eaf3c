/*
 * Posts a notification when a scheduled alarm broadcast arrives, but only while the app is not in
 * the foreground, as tracked by NativeInterface.running. All the content comes from the intent
 * extras that NativeInterface.scheduleNotification stored. Tapping the notification opens the
 * activity whose class name was stored there.
 */
package com.altevio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = "altevio";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i(LOG_TAG, "Received alarm!");
			// While the app is resumed the alarm is dropped rather than deferred, so nothing is
			// shown for that firing.
			if(!NativeInterface.running) {
				Bundle extras = intent.getExtras();
				
				/* Create intent to bring up the launch activity */
				Intent launchIntent = new Intent(context, Class.forName(extras.getString(NativeInterface.LAUNCH_ACTIVITY_CLASS)));
	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
	            /* Build the notification */
	            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	                
	            builder.setAutoCancel(true);
	            builder.setOnlyAlertOnce(true);
	            builder.setLocalOnly(true);
	            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
	
	            /* Required settings go here */
	            builder.setSmallIcon(extras.getInt(NativeInterface.ICON_RESOURCE));
	            builder.setTicker(extras.getString(NativeInterface.POPUP_TEXT));
	                
	            /* Other settings go here */
	            builder.setContentTitle(extras.getString(NativeInterface.TITLE));
	            builder.setContentText(extras.getString(NativeInterface.MESSAGE));
	            builder.setContentIntent(contentIntent);
	            builder.setWhen(System.currentTimeMillis());
	
	            /* Post the notification */
	            NotificationManager nm =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	            // The notification id is the tag and 0 is the numeric id, the same pair
	            // cancelNotification passes to NotificationManager.cancel. Posting the same id
	            // again replaces the earlier notification.
	            nm.notify(extras.getString(NativeInterface.NOTIFICATION_ID), 0, builder.build());
			} else
				Log.w(LOG_TAG, "Dismissing alarm, app is running.");
        } catch (Throwable e) {
        	// Catching Throwable also covers a ClassNotFoundException from Class.forName and a
        	// missing extras bundle, which are only logged.
        	Log.e(LOG_TAG, e.getMessage());
        }
	}

}
