/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;

/** Answers the registered listener on the main looper: products from products.json, purchases FAILED (unpaid), no receipts. */
public class PurchasingService
{
	public static final boolean IS_SANDBOX_MODE = true;
	private static final Handler s_Main = new Handler(Looper.getMainLooper());
	private static final UserData s_User = new UserData("sandbox-user");
	private static PurchasingListener s_Listener;

	public static void registerListener(Context context, PurchasingListener listener) { s_Listener = listener; }

	public static RequestId getProductData(final Set<String> skus)
	{
		final RequestId id = new RequestId();
		final Map<String, Product> found = new HashMap<String, Product>();
		final Set<String> unavailable = new HashSet<String>();
		try {
			JSONObject catalogue = new JSONObject(new Scanner(PurchasingService.class.getResourceAsStream("/products.json"), "UTF-8").useDelimiter("\\A").next());
			for (String sku : skus) {
				if (catalogue.has(sku)) found.put(sku, new Product(sku, catalogue.getJSONObject(sku)));
				else unavailable.add(sku);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		s_Main.post(new Runnable() { public void run() { s_Listener.onProductDataResponse(new ProductDataResponse(id, found, unavailable)); } });
		return id;
	}

	public static RequestId purchase(String sku)
	{
		final RequestId id = new RequestId();
		// Every purchase fails with a null receipt and no purchase screen, where the Appstore
		// would let the user buy.
		s_Main.post(new Runnable() { public void run() {
			s_Listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, s_User));
		} });
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		final RequestId id = new RequestId();
		s_Main.post(new Runnable() { public void run() {
			// Always reports no receipts and no further pages, unlike the Appstore, which returns
			// the user's receipts.
			s_Listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, s_User, new ArrayList<Receipt>(), false));
		} });
		return id;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		// Only logs; nothing is reported to a store.
		Log.i("PurchasingService", "notifyFulfillment " + receiptId + " " + result);
	}
}
