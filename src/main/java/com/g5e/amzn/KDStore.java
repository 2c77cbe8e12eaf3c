/*
 * Connects the Amazon in-app purchasing library to KDNativeStore.Provider. The constructor
 * registers this object as the purchasing listener. GetProduct, BeginPurchase and RestorePurchases
 * start asynchronous library requests, and the listener callbacks fill the shared maps and report
 * progress through context.onRequestStateChanged. Product lookups are cached per SKU, so callers
 * poll GetProduct until an answer arrives. Purchase and restore requests are keyed by the
 * library's RequestId, which lets each callback find the handle that was returned to the caller.
 * Receipts travel as the small JSON string built by receiptToString, which FinishPurchase parses
 * again.
 */
package com.g5e.amzn;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStore implements PurchasingListener, KDNativeStore.Provider
{
	/**
	 * SKUs whose product-data query is still in flight; this keeps repeated GetProduct polls from
	 * issuing duplicate queries.
	 */
	final Set<String> m_ProductRequests = new HashSet<String>();
	/**
	 * Answered lookups; a key mapped to null marks a SKU the store reported unavailable, which
	 * differs from a key that is absent.
	 */
	final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
	/**
	 * Open requests by RequestId, added by BeginPurchase and RestorePurchases and looked up or
	 * re-keyed by the response callbacks.
	 */
	final Map<RequestId, RequestImpl> m_Requests = new HashMap<RequestId, RequestImpl>();
	private final KDNativeStore.Context context;

	/**
	 * One string field carries either an error text or, in states 0 and 2, the receipt JSON, so
	 * GetReceipt and GetLocalizedError read the same field.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		/**
		 * Stays -1 until a response callback sets a state.
		 */
		private int m_state = -1;
		private String m_error = null;
		final String m_productId;
		@Override public Object GetNativeObject() { return m_error; }
		RequestImpl(String sku) { m_productId = sku; } // null for restoring //TODO: keep? use some kind of special marker
		final void SetState(int state, String error) { m_state = state; m_error = error; }
		/**
		 * Parses the receipt JSON, so it throws when GetReceipt returns null.
		 */
		@Override public String GetOrderID() throws JSONException { return new JSONObject(GetReceipt()).getString("receiptId"); }
		@Override public String GetProductID() { return m_productId; }
		/**
		 * States 0 and 2 are the only ones set together with a receipt string, so any other state
		 * yields null instead of the error text.
		 */
		@Override public String GetReceipt() { return (m_state == 0 || m_state == 2) ? m_error : null; }
		@Override public int GetState() { return m_state; }
		@Override public String GetLocalizedError() { return m_error; }
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		final Product m_item;
		ProductImpl(Product item) { m_item = item; }
		@Override public Object GetNativeObject() { return m_item; }
		@Override public String GetID() { return m_item.getSku(); }
		@Override public String GetLocalizedTitle() { return m_item.getTitle(); }
		@Override public String GetLocalizedDescription() { return m_item.getDescription(); }
		@Override public String GetLocalizedPrice() { return m_item.getPrice(); }
		@Override public String GetIconURL() { return m_item.getSmallIconUrl(); }
		/**
		 * Amount of the coins reward, or 0 when the product carries none.
		 */
		@Override public int GetRewardAmount() { CoinsReward r = m_item.getCoinsReward(); return r != null ? r.getAmount() : 0; }
		@Override public String GetCurrencyCode() { return null; }
	}

	public KDStore(KDNativeStore.Context context)
	{
		this.context = context;
		// Routes every response callback below to this object.
		PurchasingService.registerListener(context.getNative().getActivity(), this);
	}

	@Override public void Close() {}

	@Override public String GetAppLink()
	{
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
	}

	@Override public String GetTitle() { return "Amazon Appstore"; }

	/**
	 * The first call for an unknown id starts a one-SKU query and records it, and calls made while
	 * it is pending throw 5 again without a new query. After onProductDataResponse answers, a
	 * known SKU returns its product and an unavailable one throws 24.
	 */
	@Override public KDNativeStore.Product GetProduct(String id)
	{
		if (!m_Products.containsKey(id))
		{
			if (!m_ProductRequests.contains(id)) {
				Set<String> skus = new HashSet<String>();
				skus.add(id);
				PurchasingService.getProductData(skus);
				m_ProductRequests.add(id);
			}
			// Thrown whether or not a query was just issued, so the caller retries later.
			throw new KDNativeError(5);
		}

		KDNativeStore.Product product = m_Products.get(id);
		if (product == null) {
			throw new KDNativeError(24);
		}
		return product;
	}

	@Override public KDNativeStore.Request BeginPurchase(KDNativeStore.Product productIF)
	{
		// The outcome arrives in onPurchaseResponse under this RequestId.
		RequestId requestId = PurchasingService.purchase(productIF.GetID());
		RequestImpl request = new RequestImpl(productIF.GetID());
		m_Requests.put(requestId, request);
		return request;
	}

	@Override public void FinishPurchase(KDNativeStore.Request requestIF, boolean consumable)
	{
		// Null unless the request is in state 0 or 2, so failed or pending requests are skipped.
		String json = requestIF.GetReceipt();
		if (json == null) {
			return;
		}
		try {
			JSONObject receipt = new JSONObject(json);
			// The receipt id is read back out of the JSON that receiptToString built.
			PurchasingService.notifyFulfillment(receipt.optString("receiptId", null), FulfillmentResult.FULFILLED);
		} catch (Throwable e) {
			e.printStackTrace();
			// Any parse or library failure is logged and becomes error 29.
			throw new KDNativeError(29);
		}
	}

	@Override public KDNativeStore.Request RestorePurchases()
	{
		// true asks for the full purchase history; later pages are fetched with false in
		// onPurchaseUpdatesResponse.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);
		// A null product id marks a restore request.
		RequestImpl request = new RequestImpl(null);
		m_Requests.put(requestId, request);
		return request;
	}

	/**
	 * Each returned or unavailable SKU loses its pending mark, so GetProduct stops throwing 5 for
	 * it.
	 */
	@Override public void onProductDataResponse(ProductDataResponse response)
	{
		for (Map.Entry<String, Product> item : response.getProductData().entrySet()) {
			String sku = item.getKey();
			m_Products.put(sku, new ProductImpl(item.getValue()));
			m_ProductRequests.remove(sku);
		}
		for (String sku : response.getUnavailableSkus()) {
			m_Products.put(sku, null);
			m_ProductRequests.remove(sku);
		}
	}

	@Override public void onPurchaseResponse(PurchaseResponse response)
	{
		RequestId requestId = response.getRequestId();
		// A response with an unknown RequestId still gets a request, built from the receipt's SKU.
		if (m_Requests.containsKey(requestId) == false) {
			m_Requests.put(requestId, new RequestImpl(response.getReceipt().getSku()));
		}
		RequestImpl request = m_Requests.get(requestId);

		// Kept so the context is notified only when the state actually changes.
		int previousState = request.GetState();

		switch (response.getRequestStatus()) {
			case SUCCESSFUL: {
				// State 0 holds the receipt JSON that FinishPurchase needs.
				request.SetState(0, receiptToString(response.getReceipt(), response.getUserData()));
			} break;

			case ALREADY_PURCHASED: {
				request.SetState(1, "Failure to purchase since item is already owned");
			} break;

			case FAILED:
			case INVALID_SKU:
			case NOT_SUPPORTED:
			default:
			{
				//TODO: actual help message
				request.SetState(3, context.getString("purchase_canceled"));
			} break;
		}

		if (previousState != request.GetState()) {
			context.onRequestStateChanged(request);
		}
	}

	/**
	 * Each non-canceled receipt is reported as its own state-2 request. While more pages exist,
	 * the restore request stays at its current state and is re-keyed to the follow-up RequestId.
	 * On the last page it becomes 2 with no receipt.
	 */
	@Override public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		RequestId requestId = response.getRequestId();
		if (m_Requests.containsKey(requestId) == false) {
			m_Requests.put(requestId, new RequestImpl(null));
		}
		RequestImpl request = m_Requests.get(requestId);

		switch (response.getRequestStatus()) {
			case SUCCESSFUL: {
				for (Receipt receipt : response.getReceipts()) {
					if (receipt.isCanceled()) continue;

					RequestImpl request2 = new RequestImpl(receipt.getSku());
					request2.SetState(2, receiptToString(receipt, response.getUserData()));
					context.onRequestStateChanged(request2);
				}
				if (response.hasMore()) {
					// Moving the same object to the new RequestId keeps the caller's handle valid
					// across pages.
					m_Requests.remove(requestId);
					m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
				} else {
					request.SetState(2, null);
				}
			} break;

			case FAILED:
			case NOT_SUPPORTED:
			default:
			{
				//UNKNOWN: if user cancelled, it's not visible from this. success isn't supposed to happen. handle anuthorized?
				//TODO: actual help message
				request.SetState(3, context.getString("purchase_canceled"));
			} break;
		}

		// For packages ending in ".amzn.full", a synthetic "<package>.unlock" item is reported as
		// restored on every updates response, whatever its status.
		if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full")) {
			RequestImpl request2 = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
			request2.SetState(2, null);
			context.onRequestStateChanged(request2);
		}

		// Sent on every page, including intermediate ones where the request has not changed.
		context.onRequestStateChanged(request);
	}

	@Override public void onUserDataResponse(UserDataResponse response)
	{
	}

	/**
	 * Values are inserted into the template as-is, and a null receipt yields null. For example,
	 * sandbox false, user "u1", SKU "gold" and receipt "r9" give
	 * {"iapVersion":"2.0","sandbox":false,"userId":"u1","productId":"gold","receiptId":"r9"}.
	 */
	private String receiptToString(Receipt receipt, UserData user)
	{
		if (receipt == null) return null;

		//TODO: probably should have more data here, like date and its validity
		return String.format(
			"{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
			String.valueOf(PurchasingService.IS_SANDBOX_MODE),
			user.getUserId(), receipt.getSku(), receipt.getReceiptId()
		);
	}
}
