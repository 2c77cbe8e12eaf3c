package com.april;

import android.os.Bundle;

/** Implemented by the game's activity: runs the registered callbacks from its own onCreate, onResume and onPause. */
public interface IActivityEvents {
	void registerOnCreate(Callback1<Void, Bundle> callback);
	void registerOnResume(Callback<Void> callback);
	void registerOnPause(Callback<Void> callback);
}
