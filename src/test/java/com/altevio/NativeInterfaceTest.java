/*
 * Tests NativeInterface's local notifications under Robolectric. Scheduling sets an AlarmManager
 * alarm with times given in seconds. When the alarm's intent reaches AlarmReceiver, a notification
 * is posted only while the activity is paused, and cancelling an id removes both its alarm and its
 * posted notification. Each test first clears NativeInterface's static state, because that state
 * outlives a test within the same JVM.
 */
package com.altevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import example.GameActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest
{
	ActivityController<GameActivity> controller;
	NotificationManager nm;
	ShadowAlarmManager alarms;

	@Before public void setUp() throws Exception
	{
		// NativeInterface keeps what onCreate gave it in static fields: start each test from a fresh process's state
		for (String name : new String[] { "activity", "launchActivityClass" }) {
			Field field = NativeInterface.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		NativeInterface.running = false;
		// buildActivity does not run onCreate, so each test chooses whether to call setup;
		// schedulingBeforeOnCreateFails depends on skipping it.
		controller = Robolectric.buildActivity(GameActivity.class);
		nm = controller.get().getSystemService(NotificationManager.class);
		alarms = shadowOf(controller.get().getSystemService(AlarmManager.class));
	}

	void fire(int index)
	{
		// Delivers the saved intent of the index-th alarm to the receiver, just as a triggered
		// alarm would; the tests rely on the list keeping the order in which alarms were
		// scheduled.
		Intent intent = shadowOf(alarms.getScheduledAlarms().get(index).operation).getSavedIntent();
		new AlarmReceiver().onReceive(controller.get(), intent);
	}

	@Test public void scheduledNotificationIsPostedWhileTheAppIsPaused()
	{
		controller.setup();
		assertTrue(NativeInterface.scheduleNotification("bonus", "Bonus!", "Title", "Text", 1000, 0));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// The time is passed in seconds and the alarm is set in milliseconds: 1000 s becomes
		// 1000000 ms.
		assertEquals(1000000, alarm.triggerAtTime);
		// A repeat of 0 makes a one-shot alarm with no interval.
		assertEquals(0, alarm.interval);

		// Pausing first makes the app count as not running, so firing the alarm posts the
		// notification.
		controller.pause();
		fire(0);
		// The notification is posted with the schedule id as its tag and 0 as its id.
		Notification n = shadowOf(nm).getNotification("bonus", 0);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Bonus!", n.tickerText.toString());
		assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
		// The content intent opens GameActivity when the notification is tapped.
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test public void repeatingNotificationAndNothingPostedWhileRunning()
	{
		controller.setup();
		assertTrue(NativeInterface.scheduleNotification("daily", "p", "t", "m", 2000, 60));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(2000000, alarm.triggerAtTime);
		// The repeat is also given in seconds: 60 becomes an interval of 60000 ms.
		assertEquals(60000, alarm.interval);

		// After setup the activity is still resumed, so firing the alarm posts nothing.
		fire(0);
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test public void schedulingBeforeOnCreateFails()
	{
		// With no onCreate, NativeInterface has no activity, so scheduling returns false and sets
		// no alarm.
		assertFalse(NativeInterface.scheduleNotification("bonus", "p", "t", "m", 1000, 0));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test public void cancelRemovesTheAlarmAndThePostedNotification()
	{
		// The activity is paused before the alarms fire, so both alarms post notifications.
		controller.setup().pause();
		NativeInterface.scheduleNotification("bonus", "p", "t", "m", 1000, 0);
		NativeInterface.scheduleNotification("daily", "p", "t", "m", 1000, 60);
		fire(0);
		fire(1);

		assertTrue(NativeInterface.cancelNotification("bonus"));
		List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		// Each id has its own alarm action ending in ".altevio." plus the id, which lets
		// cancelling "bonus" leave the "daily" alarm in place.
		assertTrue(shadowOf(left.get(0).operation).getSavedIntent().getAction().endsWith(".altevio.daily"));
		assertEquals(1, nm.getActiveNotifications().length);
		assertEquals("daily", nm.getActiveNotifications()[0].getTag());
	}
}
