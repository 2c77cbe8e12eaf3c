package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.altevio.AlarmReceiver;
import com.altevio.NativeInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: what a game does with this library, printed. Run it with the README's example command;
 * -Dstore chooses a store provider, without it local notifications are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	static void print(String line) { System.out.println(line); }

	@Test public void run() throws Exception
	{
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		notifications(controller);
	}

	static void notifications(ActivityController<GameActivity> controller)
	{
		GameActivity activity = controller.get();
		String[] ids = System.getProperty("ids", "bonus,daily").split(",");
		String title = System.getProperty("title", "Your bonus is ready");
		String message = System.getProperty("message", "Come back and collect it");
		String popup = System.getProperty("popup", "Bonus!");
		long at = System.currentTimeMillis() / 1000 + Long.getLong("delay", 60);
		long repeat = Long.getLong("repeat", 86400);

		print("scheduleNotification(" + ids[0] + ", one-shot at " + at + ") -> "
			+ NativeInterface.scheduleNotification(ids[0], popup, title, message, at, 0));
		print("scheduleNotification(" + ids[1] + ", at " + at + " every " + repeat + " s) -> "
			+ NativeInterface.scheduleNotification(ids[1], popup, title, message, at, repeat));
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		printAlarms(alarms.getScheduledAlarms());

		controller.pause();
		print("paused: the first alarm goes off");
		new AlarmReceiver().onReceive(activity, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		printNotifications(nm);

		controller.resume();
		print("running: the second alarm goes off");
		new AlarmReceiver().onReceive(activity, shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent());
		printNotifications(nm);

		print("cancelNotification(" + ids[0] + ") -> " + NativeInterface.cancelNotification(ids[0]));
		printAlarms(alarms.getScheduledAlarms());
		printNotifications(nm);
	}

	static void printAlarms(List<ShadowAlarmManager.ScheduledAlarm> alarms)
	{
		print("alarms: " + alarms.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			print("  " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at " + alarm.triggerAtTime / 1000
				+ (alarm.interval > 0 ? " every " + alarm.interval / 1000 + " s" : " once"));
		}
	}

	static void printNotifications(NotificationManager nm)
	{
		StatusBarNotification[] posted = nm.getActiveNotifications();
		print("notifications: " + posted.length);
		for (StatusBarNotification item : posted) {
			Notification n = item.getNotification();
			print("  tag " + item.getTag() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (ticker " + n.tickerText + ")");
		}
	}
}
