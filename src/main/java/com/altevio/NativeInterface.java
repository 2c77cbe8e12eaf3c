/*
 * Schedules and cancels alarm-driven notifications through static methods that share state
 * captured from the host activity's lifecycle. init must be called before the activity is created:
 * its callbacks store the activity, launch class and icon on onCreate, and toggle running on
 * onResume and onPause. AlarmReceiver reads running to suppress notifications while the app is in
 * the foreground. scheduleNotification packs the notification text into a broadcast intent keyed
 * by the notification id and hands it to AlarmManager. cancelNotification rebuilds an equal intent
 * to cancel that alarm and also removes any notification already posted.
 */
package com.altevio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.april.Callback;
import com.april.Callback1;
import com.april.IActivityEvents;

public class NativeInterface {
	public static final String LOG_TAG = "altevio";
	/**
	 * These are extra keys shared with AlarmReceiver, which reads them back when the alarm fires.
	 */
	public static final String LAUNCH_ACTIVITY_CLASS = "launch_activity_class";
	public static final String ICON_RESOURCE = "icon_resource";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String POPUP_TEXT = "popup_text";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	/**
	 * Every PendingIntent uses this same request code, so alarms are told apart only by their
	 * intent action.
	 */
	private static final int REQUEST_CODE = 0;
	
	
	/* Static state, set within onCreate() */
	public static boolean running = false;
	private static Activity activity = null;
	private static Class launchActivityClass = null;
	private static int iconResource = 0;
	
	public static void init(final Activity activity, final Class launchActivityClass, final IActivityEvents activityEvents, final int iconResource) {
		activityEvents.registerOnCreate(new Callback1<Void, Bundle>() {
			@Override
			public Void execute(Bundle savedInstanceState) {
				/* Store values in static variables */
				NativeInterface.activity = activity;
				NativeInterface.launchActivityClass = launchActivityClass;
				NativeInterface.iconResource = iconResource;
				return null;
			}
		});
		
		activityEvents.registerOnResume(new Callback<Void>() {
			@Override
			public Void execute() {
				/* Set running = true */
				NativeInterface.running = true;
				return null;
			}
		});
		
		activityEvents.registerOnPause(new Callback<Void>() {
			@Override
			public Void execute() {
				/* Set running = false */
				NativeInterface.running = false;
				return null;
			}
		});
	}
	
	
	private static Intent _createIntent(String notificationId) {
		Intent intent = null;
		
		// An icon resource of zero counts as unset, so a real resource id must be passed to init.
		if(activity == null || launchActivityClass == null || iconResource == 0) /* All static fields are set within onCreate() */
			Log.e(LOG_TAG, "onCreate() has not been called properly!");
		else {
			/* Create intent */
			intent = new Intent(activity.getPackageName() + "." + LOG_TAG + "."+ notificationId);
			intent.addCategory(Intent.CATEGORY_DEFAULT);	
		}
		
		return intent;
	}
	
	private static PendingIntent _createPendingIntent(Intent intent) {
		PendingIntent pendingIntent = null;
		
		if(activity == null) /* All static fields are set within onCreate() */
			Log.e(LOG_TAG, "onCreate() has not been called properly!");
		else
			pendingIntent = PendingIntent.getBroadcast(activity, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	public static boolean scheduleNotification(String notificationId, String popupText, String title, String message, long triggerTimestamp, long repeatAfterNSeconds) {
		boolean result = false;
		
		/* Create intent */
		Intent intent = NativeInterface._createIntent(notificationId);
		
		if(intent == null)
			Log.e(LOG_TAG, "scheduleNotification() could not create Intent object!");
		else {
			/* Add content to intent */
			intent.putExtra(LAUNCH_ACTIVITY_CLASS, launchActivityClass.getName());
			intent.putExtra(ICON_RESOURCE, iconResource);
			intent.putExtra(NOTIFICATION_ID, notificationId);
			intent.putExtra(POPUP_TEXT, popupText);
			intent.putExtra(TITLE, title);
			intent.putExtra(MESSAGE, message);
			
			/* Create pending intent */
			PendingIntent pendingIntent = NativeInterface._createPendingIntent(intent);
			
			if(pendingIntent == null)
				Log.e(LOG_TAG, "scheduleNotification() could not create PendingIntent object!");
			else {
				AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
				// Both times are taken in seconds and multiplied by 1000, so a repeat of 3600
				// becomes 3600000 ms. A repeat of zero or less schedules a single alarm.
				if(repeatAfterNSeconds <= 0)
					am.set(AlarmManager.RTC_WAKEUP, triggerTimestamp * 1000, pendingIntent);
				else
					am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTimestamp * 1000, repeatAfterNSeconds * 1000, pendingIntent); 
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean cancelNotification(String notificationId) {
		boolean result = false;
		
		/* In case a notification was already generated for
		 * this alarm make sure to cancel it */
		NotificationManager nm =(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag plus REQUEST_CODE (0) matches the pair AlarmReceiver posts with, so this removes
		// a notification that has already been shown.
		nm.cancel(notificationId, REQUEST_CODE);
		
		/* Create intent */
		Intent intent = NativeInterface._createIntent(notificationId);
		
		if(intent == null)
			Log.e(LOG_TAG, "cancelNotification() could not create Intent object!");
		else {
			/* Create pending intent */
			PendingIntent pendingIntent = NativeInterface._createPendingIntent(intent);
			
			if(pendingIntent == null)
				Log.e(LOG_TAG, "cancelNotification() could not create PendingIntent object!");
			else {
				AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
				// Cancelling works because _createIntent yields an intent equal in action and
				// category to the scheduled one.
				am.cancel(pendingIntent);
				result = true;
			}
		}
		
		return result;
	}
}
