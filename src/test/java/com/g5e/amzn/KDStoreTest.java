/*
 * Tests the amzn KDStore under Robolectric. A product lookup first throws try-again, and after
 * idling it returns the product or no-such-product. Purchases and restores are driven by calling
 * the store's response callbacks directly with hand-built responses. The tests check request
 * states, receipts, the fulfillment log and the order of state-change reports.
 */
package com.g5e.amzn;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.g5e.KDNativeStore;
import com.g5e.StoreTestSupport;

import example.GameActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KDStoreTest
{
	StoreTestSupport context;
	KDStore store;
	final UserData user = new UserData("user-1");

	@Before public void setUp() throws Exception
	{
		// setup runs the activity through creation so that the store context has an activity to
		// hand out; the config is empty.
		context = new StoreTestSupport(Robolectric.buildActivity(GameActivity.class).setup().get(), new JSONObject());
		store = new KDStore(context);
	}

	/** The id of the one request the store is waiting on. */
	RequestId pending() { return store.m_Requests.keySet().iterator().next(); }

	@Test public void looksUpBuysAndRestores() throws Exception
	{
		for (String id : new String[] { "coins_100", "gold_bar" }) {
			StoreTestSupport.assertProductError(5, store, id); // asks the store
		}
		// Lets the answers to both lookups arrive: coins_100 is then found, and gold_bar is known
		// to be missing, which gives 24.
		StoreTestSupport.idle();
		KDNativeStore.Product coins = store.GetProduct("coins_100");
		assertEquals("100 Coins", coins.GetLocalizedTitle());
		StoreTestSupport.assertProductError(24, store, "gold_bar");

		KDNativeStore.Request purchase = store.BeginPurchase(coins);
		StoreTestSupport.idle();
		// The answer to this purchase is a cancel, so the state is 3 and the error is the
		// unlocalized "purchase_canceled" name.
		assertEquals(3, purchase.GetState());
		assertEquals("purchase_canceled", purchase.GetLocalizedError());

		KDNativeStore.Request restore = store.RestorePurchases();
		StoreTestSupport.idle();
		assertEquals(2, restore.GetState());
		// Lookups report no state changes; only the purchase and the restore are reported, in that
		// order.
		assertEquals(Arrays.asList(purchase, restore), context.changes);
	}

	@Test public void paidPurchaseIsFulfilledByItsReceiptId() throws Exception
	{
		// A product with a null native object that supplies only its id, which is enough for
		// BeginPurchase here.
		KDNativeStore.Request request = store.BeginPurchase(new KDStore.ProductImpl(null) { @Override public String GetID() { return "coins_100"; } });
		// pending() has to be read while this purchase is the store's only waiting request; the
		// response is matched to the request by that id.
		store.onPurchaseResponse(new PurchaseResponse(pending(), PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt("R-1", "coins_100", false), user));
		assertEquals(0, request.GetState());
		// The order id is the receipt id, "R-1".
		assertEquals("R-1", request.GetOrderID());
		assertEquals("coins_100", new JSONObject(request.GetReceipt()).getString("productId"));

		// A consumable finish reports fulfillment of receipt "R-1" as FULFILLED, which is captured
		// in the log under the PurchasingService tag.
		store.FinishPurchase(request, true);
		assertEquals("notifyFulfillment R-1 FULFILLED", ShadowLog.getLogsForTag("PurchasingService").get(0).msg);
	}

	@Test public void restoreReportsReceiptsAndPagesOnHasMore()
	{
		KDNativeStore.Request restore = store.RestorePurchases();
		// The first page holds two receipts and has more to come.
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(pending(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
			Arrays.asList(new Receipt("R-1", "no_ads", false), new Receipt("R-2", "coins_100", true)), true));
		// The restore stays at -1 while pages remain, yet the no_ads receipt is already reported
		// as a restored request (state 2); the coins_100 receipt adds no report.
		assertEquals(-1, restore.GetState());
		assertEquals(2, context.changes.get(0).GetState());
		assertEquals("no_ads", context.changes.get(0).GetProductID());

		// An empty last page with no more to come completes the restore.
		store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(pending(), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user,
			Collections.<Receipt>emptyList(), false));
		assertEquals(2, restore.GetState());
		// After the no_ads report, the restore itself is reported twice.
		assertEquals(Arrays.asList(context.changes.get(0), restore, restore), context.changes);
	}
}
