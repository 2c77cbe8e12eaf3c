/*
 * Tests the onestore KDStore under Robolectric. The config gives the test public key and a PID.
 * Billing support is checked asynchronously, so lookups and restores asked before the check
 * completes wait for it. A purchase goes through a screen started for a result, which the test
 * answers through ShadowActivity with data signed by SHA512withRSA. A paid purchase stays in a
 * SharedPreferences file until the background consume that FinishPurchase starts has finished.
 */
package com.g5e.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.g5e.KDNativeStore;
import com.g5e.StoreTestSupport;
import com.onestore.iap.api.PurchaseClient;

import example.GameActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
	StoreTestSupport context;
	KDStore store;

	@Before public void setUp() throws Exception
	{
		context = new StoreTestSupport(Robolectric.buildActivity(GameActivity.class).setup().get(),
			new JSONObject().put("RSA_KEY", StoreTestSupport.PUBLIC_KEY).put("PID", "0000012345"));
		store = new KDStore(context);
	}

	/** The purchase screen answers: the user pays, with purchase data the test signs, or backs out. */
	KDNativeStore.Request buy(String json, String signedJson) throws Exception
	{
		KDNativeStore.Request request = store.BeginPurchase(new KDStore.ProductImpl(null) { @Override public String GetID() { return "coins_100"; } });
		ShadowActivity screen = shadowOf(context.activity);
		// Takes the purchase screen that BeginPurchase started for a result on the game's
		// activity.
		Intent started = screen.getNextStartedActivityForResult().intent;
		// A null json answers with a cancel and no data; otherwise the signature is made over
		// signedJson, which a test can make differ from json to get a signature that does not
		// match.
		Intent result = json == null ? null : new Intent().putExtra(PurchaseClient.EXTRA_PURCHASE_DATA, json)
			.putExtra(PurchaseClient.EXTRA_SIGNATURE, StoreTestSupport.sign("SHA512withRSA", signedJson));
		// The result reaches the store through the activity's result callback, and the request's
		// state is set before buy returns.
		screen.receiveResult(started, json == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		return request;
	}

	@Test public void looksUpBuysAndRestores() throws Exception
	{
		assertEquals("http://onesto.re/0000012345", store.GetAppLink());
		StoreTestSupport.assertProductError(5, store, "coins_100"); // billing support not known yet
		StoreTestSupport.idle();
		// After the first idle the support check is done, but this lookup has only now been sent,
		// so it still tries again.
		StoreTestSupport.assertProductError(5, store, "coins_100");
		StoreTestSupport.assertProductError(5, store, "gold_bar"); // queued behind coins_100
		StoreTestSupport.idle();
		// The second idle answers both queued lookups.
		assertEquals("100 Coins", store.GetProduct("coins_100").GetLocalizedTitle());
		StoreTestSupport.assertProductError(24, store, "gold_bar");

		KDNativeStore.Request canceled = buy(null, null);
		assertEquals(3, canceled.GetState());
		KDNativeStore.Request restore = store.RestorePurchases();
		StoreTestSupport.idle();
		assertEquals(2, restore.GetState());
		assertEquals(Arrays.asList(canceled, restore), context.changes);
	}

	@Test public void paidPurchaseIsKeptUntilConsumed() throws Exception
	{
		StoreTestSupport.idle();
		String json = "{\"orderId\":\"ONE-1\",\"productId\":\"coins_100\"}";
		// The signature covers "ONE-2" while the data says "ONE-1", so verification fails and the
		// state is 1.
		KDNativeStore.Request forged = buy(json, json.replace("ONE-1", "ONE-2"));
		assertEquals(1, forged.GetState());

		KDNativeStore.Request paid = buy(json, json);
		assertEquals(0, paid.GetState());
		assertEquals(json, paid.GetReceipt());
		assertEquals(Arrays.asList(forged, paid), context.changes);

		// Unfinished purchases are stored under KDStore's class name plus ".unfinished", keyed by
		// the receipt JSON.
		SharedPreferences unfinished = context.activity.getSharedPreferences(KDStore.class.getName() + ".unfinished", Context.MODE_PRIVATE);
		store.FinishPurchase(paid, true);
		// FinishPurchase returns before the consume completes, so the entry is still present until
		// idling lets it finish.
		assertTrue(unfinished.contains(json));
		StoreTestSupport.idle();
		assertFalse(unfinished.contains(json));
	}

	@Test public void restoreAskedBeforeTheBillingCheckRunsOnceSupported() throws Exception
	{
		KDNativeStore.Request restore = store.RestorePurchases();
		// The restore waits at -1 until the billing support check completes.
		assertEquals(-1, restore.GetState());
		StoreTestSupport.idle();
		assertEquals(2, restore.GetState());
		// A completed restore carries no receipt of its own.
		assertNull(restore.GetReceipt());
	}
}
