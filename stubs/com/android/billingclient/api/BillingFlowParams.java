/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

public class BillingFlowParams
{
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
		public Builder setOldSku(String oldSku, String purchaseToken) { return this; }
		public BillingFlowParams build() { return new BillingFlowParams(); }
	}
}
