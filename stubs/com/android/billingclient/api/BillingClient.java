/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/** Answers as the Play service would, on the main looper, with product details from products.json; nothing is ever paid. */
public class BillingClient
{
	public interface SkuType { String INAPP = "inapp"; String SUBS = "subs"; }

	public interface BillingResponseCode
	{
		int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
			SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	}

	public static class Builder
	{
		private PurchasesUpdatedListener m_Listener;
		public Builder setListener(PurchasesUpdatedListener listener) { m_Listener = listener; return this; }
		public Builder enablePendingPurchases() { return this; }
		/**
		 * Builds with no checks, where Play Billing 3.x throws when no listener is set or pending
		 * purchases were not enabled.
		 */
		public BillingClient build() { return new BillingClient(m_Listener); }
	}

	public static Builder newBuilder(Context context) { return new Builder(); }

	private final PurchasesUpdatedListener m_Listener;
	private final Handler m_Main = new Handler(Looper.getMainLooper());
	private volatile boolean m_Connected;

	protected BillingClient(PurchasesUpdatedListener listener) { m_Listener = listener; }

	private static BillingResult result(int code) { return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code); }

	public void startConnection(final BillingClientStateListener listener)
	{
		m_Main.post(new Runnable() { public void run() { m_Connected = true; listener.onBillingSetupFinished(result(BillingResponseCode.OK)); } });
	}

	public void endConnection() { m_Connected = false; }

	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener)
	{
		m_Main.post(new Runnable() { public void run() {
			List<SkuDetails> found = new ArrayList<SkuDetails>();
			try {
				JSONObject catalogue = new JSONObject(new Scanner(BillingClient.class.getResourceAsStream("/products.json"), "UTF-8").useDelimiter("\\A").next());
				for (String id : params.getSkusList()) {
					JSONObject item = catalogue.optJSONObject(id);
					if (item != null && item.getString("type").equals(params.getSkuType())) {
						found.add(new SkuDetails(new JSONObject(item.toString()).put("productId", id).toString()));
					}
				}
			} catch (Exception e) {
				listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
				return;
			}
			listener.onSkuDetailsResponse(result(m_Connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), m_Connected ? found : null);
		} });
	}

	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		// Always an empty list, where Play returns the purchases of that type that the user owns.
		return new Purchase.PurchasesResult(result(m_Connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>());
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		if (!m_Connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
		// Shows no purchase screen: each flow a connected client launches ends in USER_CANCELED
		// with a null purchase list, where Play opens its purchase screen.
		m_Main.post(new Runnable() { public void run() { m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null); } });
		return result(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
	{
		m_Main.post(new Runnable() { public void run() { listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)); } });
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
	{
		m_Main.post(new Runnable() { public void run() { listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()); } });
	}
}
