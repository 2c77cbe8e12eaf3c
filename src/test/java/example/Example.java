/*
 * A runnable walkthrough that prints what a game sees from the library. With -Dstore it builds
 * that store provider with a generated key and a subscription group, looks up products and retries
 * while the answer is try-again, buys the first product found and backs out of any store screen,
 * polls a restore, then closes. Without -Dstore it schedules a one-shot and a repeating
 * notification, fires one alarm while paused and one while resumed, then cancels the first. System
 * properties choose the products, ids, texts and times.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.altevio.AlarmReceiver;
import com.altevio.NativeInterface;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.StoreTestSupport;

import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
		// setup runs onCreate, so NativeInterface and the activity's native context exist before
		// either path uses them.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		String store = System.getProperty("store");
		if (store == null) notifications(controller);
		else store(controller.get(), store);
	}

	/** The game's side of a store: its config, localized texts and what it does when a request changes state. */
	static KDNativeStore.Context storeContext(final GameActivity activity, final JSONObject config)
	{
		return new KDNativeStore.Context() {
			@Override public KDNativeContext getNative() { return activity.nativeContext; }
			@Override public JSONObject getConfig() { return config; }
			// The angle brackets make every requested string name visible in the printed output.
			@Override public String getString(String name) { return "<" + name + ">"; }
			@Override public void onRequestStateChanged(KDNativeStore.Request request) {
				// Prints one line per state change, and adds the error text only when the request
				// has one.
				print("  request " + request.GetProductID() + ": state " + request.GetState()
					+ (request.GetLocalizedError() != null ? ", " + request.GetLocalizedError() : ""));
			}
		};
	}

	static void store(GameActivity activity, String name) throws Exception
	{
		// Only the public half of this fresh key goes into RSA_KEY; nothing in this walkthrough
		// signs a purchase with it.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(2048);
		JSONObject config = new JSONObject()
			.put("RSA_KEY", Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP))
			.put("SUBSCRIPTIONS", new JSONArray("[[\"vip_monthly\", \"vip_yearly\"]]"))
			.put("PID", System.getProperty("pid", "0000000001"));
		KDNativeStore.Context context = storeContext(activity, config);
		KDNativeStore.Provider provider;
		// Any other name throws IllegalArgumentException before a provider is built.
		if (name.equals("google")) provider = new com.g5e.google.KDStore(context);
		else if (name.equals("amazon")) provider = new com.g5e.amzn.KDStore(context);
		else if (name.equals("onestore")) provider = new com.g5e.onestore.KDStore(context);
		else throw new IllegalArgumentException("-Dstore is one of google, amazon, onestore");

		print(provider.GetTitle() + ", " + provider.GetAppLink());
		KDNativeStore.Product first = null;
		// The products property is a comma-separated id list, with a default of three ids.
		for (String id : System.getProperty("products", "coins_100,vip_monthly,gold_bar").split(",")) {
			for (int tries = 0; ; tries++) {
				try {
					KDNativeStore.Product p = provider.GetProduct(id);
					print(id + ": " + p.GetLocalizedTitle() + ", " + p.GetLocalizedDescription() + ", " + p.GetLocalizedPrice() + " " + p.GetCurrencyCode());
					if (first == null) first = p;
					break;
				} catch (KDNativeError e) {
					// A code other than 5 is printed and the id is skipped; code 5 is retried with
					// an idle between tries, up to 51 calls in all, and then printed.
					if (e.code != 5 || tries == 50) {
						print(id + ": KDNativeError " + e.code);
						break;
					}
					StoreTestSupport.idle();
				}
			}
		}
		if (first != null) {
			print("BeginPurchase(" + first.GetID() + ")");
			provider.BeginPurchase(first);
			StoreTestSupport.idle();
			// A store screen started for a result: the user backs out of it
			org.robolectric.shadows.ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			if (screen != null) shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
			StoreTestSupport.idle();
		}
		print("RestorePurchases()");
		KDNativeStore.Request restore = provider.RestorePurchases();
		// Polls up to 50 idles while the restore has no result, then closes whatever the restore's
		// state.
		for (int tries = 0; restore.GetState() == -1 && tries < 50; tries++) StoreTestSupport.idle();
		provider.Close();
		print("closed");
	}

	static void notifications(ActivityController<GameActivity> controller)
	{
		GameActivity activity = controller.get();
		// At least two ids are needed, since ids[1] is used below; a single id throws
		// ArrayIndexOutOfBoundsException.
		String[] ids = System.getProperty("ids", "bonus,daily").split(",");
		String title = System.getProperty("title", "Your bonus is ready");
		String message = System.getProperty("message", "Come back and collect it");
		String popup = System.getProperty("popup", "Bonus!");
		// Both times are in seconds: with the default delay, a clock of 1000 s gives at = 1060.
		long at = System.currentTimeMillis() / 1000 + Long.getLong("delay", 60);
		// The default repeat of 86400 s is one day.
		long repeat = Long.getLong("repeat", 86400);

		print("scheduleNotification(" + ids[0] + ", one-shot at " + at + ") -> "
			+ NativeInterface.scheduleNotification(ids[0], popup, title, message, at, 0));
		print("scheduleNotification(" + ids[1] + ", at " + at + " every " + repeat + " s) -> "
			+ NativeInterface.scheduleNotification(ids[1], popup, title, message, at, repeat));
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		printAlarms(alarms.getScheduledAlarms());

		// Pausing lets the first alarm post a notification.
		controller.pause();
		print("paused: the first alarm goes off");
		new AlarmReceiver().onReceive(activity, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
		NotificationManager nm = activity.getSystemService(NotificationManager.class);
		printNotifications(nm);

		// Resumed again, the second alarm posts nothing, so the list printed next still shows one
		// notification.
		controller.resume();
		print("running: the second alarm goes off");
		new AlarmReceiver().onReceive(activity, shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent());
		printNotifications(nm);

		// Cancelling removes both the first id's alarm and its posted notification.
		print("cancelNotification(" + ids[0] + ") -> " + NativeInterface.cancelNotification(ids[0]));
		printAlarms(alarms.getScheduledAlarms());
		printNotifications(nm);
	}

	static void printAlarms(List<ShadowAlarmManager.ScheduledAlarm> alarms)
	{
		print("alarms: " + alarms.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// The trigger time is printed back in seconds, and an interval above 0 means the alarm
			// repeats.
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
