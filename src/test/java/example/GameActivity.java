/*
 * Lets other code hook into the activity's lifecycle: callbacks added through the register methods
 * run in the order they were added, after super.onCreate and super.onResume and before
 * super.onPause, while activity results go only to the native context.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altevio.NativeInterface;
import com.april.Callback;
import com.april.Callback1;
import com.april.IActivityEvents;
import com.g5e.KDNativeContext;

import java.util.ArrayList;
import java.util.List;

/** The game's part: an activity that runs the registered callbacks and hands activity results to its KDNativeContext. */
public class GameActivity extends Activity implements IActivityEvents
{
	final List<Callback1<Void, Bundle>> m_OnCreate = new ArrayList<Callback1<Void, Bundle>>();
	final List<Callback<Void>> m_OnResume = new ArrayList<Callback<Void>>();
	final List<Callback<Void>> m_OnPause = new ArrayList<Callback<Void>>();
	/**
	 * Built by a field initializer, so it already exists when the constructor body calls
	 * NativeInterface.init.
	 */
	public final KDNativeContext nativeContext = new KDNativeContext(this);

	public GameActivity()
	{
		NativeInterface.init(this, GameActivity.class, this, android.R.drawable.ic_dialog_info);
	}

	/**
	 * Callbacks are never removed; registering one from inside a callback of the same list makes
	 * the running for-each loop throw ConcurrentModificationException.
	 */
	@Override public void registerOnCreate(Callback1<Void, Bundle> callback) { m_OnCreate.add(callback); }
	@Override public void registerOnResume(Callback<Void> callback) { m_OnResume.add(callback); }
	@Override public void registerOnPause(Callback<Void> callback) { m_OnPause.add(callback); }

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		for (Callback1<Void, Bundle> callback : m_OnCreate) callback.execute(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
		for (Callback<Void> callback : m_OnResume) callback.execute();
	}

	@Override protected void onPause()
	{
		for (Callback<Void> callback : m_OnPause) callback.execute();
		super.onPause();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for every request code come here, and the base onActivityResult is not called.
		nativeContext.onActivityResult(requestCode, resultCode, data);
	}
}
