/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult result);
	void onBillingServiceDisconnected();
}
