/*
 * Wraps the game's activity for the native side and hands every activity result to each registered
 * listener, in list order.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The game's activity as the native side sees it. The activity forwards its onActivityResult here. */
public class KDNativeContext
{
	public interface OnResultListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Listeners add themselves to this list directly, and every result reaches all of them, so
	 * each listener has to filter by requestCode itself.
	 */
	public final List<OnResultListener> onResultListeners = new ArrayList<OnResultListener>();
	private final Activity m_Activity;

	public KDNativeContext(Activity activity) { m_Activity = activity; }

	public Activity getActivity() { return m_Activity; }

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (OnResultListener listener : onResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
