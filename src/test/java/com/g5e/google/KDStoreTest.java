/*
 * Tests the Google Play KDStore under Robolectric. The config carries the test public key and one
 * subscription group. Construction starts billing setup, which reports a restore once idling lets
 * it connect. The tests cover lookups that try again and then resolve, a purchase delivered
 * through onPurchasesUpdated with signed JSON, consume versus acknowledge on finish, reports for
 * owned purchases and for bad signatures, and a billing-flow failure thrown as its KD code.
 */
package com.g5e.google;

import android.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.StoreTestSupport;

import example.GameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
	StoreTestSupport context;
	KDStore store;

	@Before public void setUp() throws Exception
	{
		// With the test key as RSA_KEY, signatures from StoreTestSupport.sign verify; vip_monthly
		// and vip_yearly count as subscriptions.
		context = new StoreTestSupport(Robolectric.buildActivity(GameActivity.class).setup().get(),
			new JSONObject().put("RSA_KEY", StoreTestSupport.PUBLIC_KEY).put("SUBSCRIPTIONS", new JSONArray("[[\"vip_monthly\",\"vip_yearly\"]]")));
		store = new KDStore(context);
	}

	@Test public void looksUpBuysAndRestores() throws Exception
	{
		StoreTestSupport.idle(); // billing set up: purchases restored
		// Removes the setup restore's report so that the checks below index the list from zero.
		assertEquals(2, context.changes.remove(0).GetState());
		for (String id : new String[] { "coins_100", "vip_monthly", "gold_bar" }) {
			StoreTestSupport.assertProductError(5, store, id); // asks the store
		}
		StoreTestSupport.idle();
		KDNativeStore.Product coins = store.GetProduct("coins_100");
		assertEquals("100 Coins", coins.GetLocalizedTitle());
		assertEquals("$0.99", coins.GetLocalizedPrice());
		assertEquals("VIP Month", store.GetProduct("vip_monthly").GetLocalizedTitle()); // found only as a subscription
		StoreTestSupport.assertProductError(24, store, "gold_bar");

		KDNativeStore.Request purchase = store.BeginPurchase(coins);
		StoreTestSupport.idle();
		// The cancel of this purchase is reported once, and removing it leaves only the restore's
		// report to check.
		assertSame(purchase, context.changes.remove(0));
		assertEquals(3, purchase.GetState());
		assertEquals("purchase_canceled", purchase.GetLocalizedError());

		KDNativeStore.Request restore = store.RestorePurchases();
		StoreTestSupport.idle();
		assertEquals(2, restore.GetState());
		assertEquals(Arrays.asList(restore), context.changes);
	}

	@Test public void paidPurchaseIsVerifiedThenConsumedOrAcknowledged() throws Exception
	{
		final List<String> consumed = new ArrayList<String>(), acknowledged = new ArrayList<String>();
		// Swaps the private billing client, through reflection, for one that records purchase
		// tokens instead of calling the service.
		Field client = KDStore.class.getDeclaredField("m_BillingClient");
		client.setAccessible(true);
		client.set(store, new BillingClient(store) {
			// Answering OK lets BeginPurchase return a request instead of throwing.
			@Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return new BillingResult(BillingClient.BillingResponseCode.OK, ""); }
			@Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { consumed.add(params.getPurchaseToken()); }
			@Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { acknowledged.add(params.getPurchaseToken()); }
		});
		// SkuDetails built from minimal JSON that holds only the productId.
		KDNativeStore.Request request = store.BeginPurchase(new KDStore.ProductImpl(new SkuDetails("{\"productId\":\"coins_100\"}")));

		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}";
		// An OK result with a purchase signed by the test key completes the waiting coins_100
		// request: state 0, the exact JSON as its receipt, and orderId as its order id.
		store.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
			Arrays.asList(new Purchase(json, StoreTestSupport.sign("SHA1withRSA", json))));
		assertEquals(0, request.GetState());
		assertEquals(json, request.GetReceipt());
		assertEquals("GPA.1", request.GetOrderID());

		// true consumes and false acknowledges; each call records "token-1" once.
		store.FinishPurchase(request, true);
		store.FinishPurchase(request, false);
		assertEquals(Arrays.asList("token-1"), consumed);
		assertEquals(Arrays.asList("token-1"), acknowledged);

		// an owned purchase nobody is buying is restored; one whose signature does not verify is an error
		String other = "{\"orderId\":\"GPA.2\",\"productId\":\"no_ads\",\"purchaseToken\":\"token-2\",\"purchaseState\":0}";
		// The second purchase's JSON names vip_yearly but carries the signature made over the
		// no_ads text, so it fails verification.
		store.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
			Arrays.asList(new Purchase(other, StoreTestSupport.sign("SHA1withRSA", other)), new Purchase(other.replace("no_ads", "vip_yearly"), StoreTestSupport.sign("SHA1withRSA", other))));
		// Index 0 holds the earlier purchase report; index 1 is no_ads restored and index 2 is the
		// verification error.
		assertEquals(2, context.changes.get(1).GetState());
		assertEquals(1, context.changes.get(2).GetState());
		// A request reported for a failed verification carries no native purchase.
		assertNull(context.changes.get(2).GetNativeObject());
	}

	@Test public void billingFlowErrorThrowsItsCode() throws Exception
	{
		try {
			// not connected yet: the service answers SERVICE_DISCONNECTED, which is worth a try again
			store.BeginPurchase(new KDStore.ProductImpl(new SkuDetails("{\"productId\":\"coins_100\"}")));
			fail("launchBillingFlow failed");
		} catch (KDNativeError e) {
			// getResponseErr maps SERVICE_DISCONNECTED to 5, and BeginPurchase throws it rather
			// than returning a request.
			assertEquals(5, e.code);
		}
	}
}
