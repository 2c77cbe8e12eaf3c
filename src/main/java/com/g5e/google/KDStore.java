/*
 * Connects the Google Play Billing client to KDNativeStore.Provider on top of KDStoreBase, which
 * supplies the context, subscription groups, public key, work queue and response-code helpers. The
 * constructor builds the client and connects, and a restore runs once setup finishes.
 * onPurchasesUpdated is where purchases turn into request states; both the client's listener and
 * RestorePurchases feed it. Products are queried asynchronously per SKU, and callers poll
 * GetProduct until the cached answer or error appears. Requests are keyed by SKU, and the restore
 * request uses the null key.
 */
package com.g5e.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener
{
	/**
	 * Close sets this to null, so onBillingServiceDisconnected stops reconnecting afterwards.
	 */
	private BillingClient m_BillingClient;
	/**
	 * Per SKU: an absent key means no query yet, a null value means a query is in flight, and a
	 * non-null BillingResult holds the answer's status until GetProduct reads it once.
	 */
	final Map<String, BillingResult> m_ProductRequests = new HashMap<String, BillingResult>();
	/**
	 * A null value means the query answered without this SKU.
	 */
	final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
	/**
	 * Keyed by SKU, so a second purchase of the same SKU replaces the earlier request; the restore
	 * request sits under the null key.
	 */
	final Map<String, RequestImpl> m_Requests = new HashMap<String, RequestImpl>();

	/**
	 * Holds either an error text or a Purchase; each SetState overload clears the other one.
	 */
	static class RequestImpl extends KDNativeStore.Request
	{
		private int m_state = -1;
		private String m_error = null;
		private Purchase m_data;
		final String m_productId;
		/**
		 * Null unless the last SetState carried a Purchase; FinishPurchase relies on this.
		 */
		@Override public Object GetNativeObject() { return m_data; }

		RequestImpl(String sku) { m_productId = sku; } // null for restoring //TODO: keep? use some kind of special marker

		final void SetState(int state, String error)
		{
			//TODO: dispose the purchase?
			m_state = state; m_error = error; m_data = null;
		}
		final void SetState(int state, Purchase data)
		{
			m_state = state; m_error = null; m_data = data;
		}

		/**
		 * Valid only once a Purchase is held; while m_data is null, this and GetReceipt throw
		 * NullPointerException.
		 */
		@Override public String GetOrderID() { return m_data.getOrderId(); }
		@Override public String GetProductID() { return m_productId; }
		@Override public String GetReceipt() { return m_data.getOriginalJson(); }
		@Override public int GetState() { return m_state; }
		@Override public String GetLocalizedError() { return m_error; } //TODO: decode generic codes until real description is received
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		final SkuDetails m_item;
		ProductImpl(SkuDetails item) { m_item = item; }
		@Override public Object GetNativeObject() { return m_item; }
		@Override public String GetID() { return m_item.getSku(); }
		@Override public String GetLocalizedTitle() { return m_item.getTitle(); }
		@Override public String GetLocalizedDescription() { return m_item.getDescription(); }
		@Override public String GetLocalizedPrice() { return m_item.getPrice(); }
		@Override public String GetIconURL() { return m_item.getIconUrl(); }
		@Override public String GetCurrencyCode() { return m_item.getPriceCurrencyCode(); }
		@Override public int GetRewardAmount() { return 0; }
	}

	public KDStore(KDNativeStore.Context context) throws JSONException
	{
		super(context);
		// Purchases that are still pending are skipped later, because onPurchasesUpdated handles
		// only PURCHASED items.
		m_BillingClient = BillingClient.newBuilder(context.getNative().getActivity()).setListener(this).enablePendingPurchases().build();
		m_BillingClient.startConnection(this);
	}

	@Override public void Close()
	{
		m_BillingClient.endConnection();
		m_BillingClient = null;
		super.Close();
	}

	/**
	 * The stored BillingResult is checked only while the SKU is uncached. For example, an error
	 * answer makes the next call throw its mapped code once and clear the entry, and the call
	 * after that issues a fresh query. A successful answer is returned, or 24 is thrown, from then
	 * on.
	 */
	@Override public KDNativeStore.Product GetProduct(final String id)
	{
		if (!m_Products.containsKey(id))
		{
			BillingResult br = m_ProductRequests.get(id);
			if (br != null) {
				m_ProductRequests.remove(id);
				int err = getResponseErr(br.getResponseCode());
				if (err != 0) {
					System.err.println("[KDStore] GetProduct: " + br.getDebugMessage());
					throw new KDNativeError(err);
				}
			} else if (!m_ProductRequests.containsKey(id)) {
				m_ProductRequests.put(id, null);
				// The SKU type is guessed from the id, because the query accepts one type.
				m_BillingClient.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder()
						.setType(guessSkuType(id))
						.setSkusList(Arrays.asList(id))
						.build(),
					new SkuDetailsResponseListener() {
						@Override public void onSkuDetailsResponse(BillingResult br, List<SkuDetails> skuDetailsList) {
							m_ProductRequests.put(id, br); //NB: keeping it and checking error upon the next request
							if (skuDetailsList == null) return;
							for (SkuDetails item : skuDetailsList) {
								// Every returned SKU is cached, not only id.
								m_Products.put(item.getSku(), new ProductImpl(item));
							}
							if (!m_Products.containsKey(id)) m_Products.put(id, null); // answered without it: GetProduct throws 24
						}
					}
				);
			}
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
		// The cast requires a product that came from this store's GetProduct.
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails)productIF.GetNativeObject());

		// For a product in a subscription group, the first owned subscription from that group with
		// a different SKU is passed as the old SKU, so the new purchase replaces it.
		List<String> subscriptions = findStringGroup(m_SubscriptionGroups, productIF.GetID());
		if (subscriptions != null) {
			for (Purchase item : m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList()) {
				if (item.getSku().equals(productIF.GetID())) continue; //FIXME: bit wrong, what if already have an active one?
				if (subscriptions.contains(item.getSku()) == false) continue;
				builder.setOldSku(item.getSku(), item.getPurchaseToken());
				break;
			}
		}

		// This only launches the purchase UI; the outcome arrives in onPurchasesUpdated, which
		// finds the request by SKU.
		BillingResult br = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), builder.build());
		int err = getResponseErr(br.getResponseCode());
		if (err != 0) {
			System.err.println("[KDStore] BeginPurchase: " + br.getDebugMessage());
			throw new KDNativeError(err);
		}

		// Registered only after a successful launch, so a failed launch leaves no pending entry.
		RequestImpl request = new RequestImpl(productIF.GetID());
		m_Requests.put(productIF.GetID(), request);
		return request;
	}

	/**
	 * Non-consumables are acknowledged and consumables are consumed via the purchase token.
	 * Requests without a Purchase, such as errors or the restore marker, return early. Failures
	 * are only logged.
	 */
	@Override public void FinishPurchase(KDNativeStore.Request requestIF, boolean consumable)
	{
		Purchase purchase = (Purchase)requestIF.GetNativeObject();
		if (purchase == null) {
			return;
		}

		String token = purchase.getPurchaseToken();
		if (token == null) {
			return;
		}

		if (consumable == false) {
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
			m_BillingClient.acknowledgePurchase(
				acknowledgePurchaseParams,
				new AcknowledgePurchaseResponseListener() {
					@Override public void onAcknowledgePurchaseResponse(BillingResult br) {
						//NB: purchase handle is not exhausted at this point, if something failed just wait for it to get re-sent
						if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + br.getDebugMessage());
						}
					}
				}
			);
		} else {
			ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
			m_BillingClient.consumeAsync(
				consumeParams,
				new ConsumeResponseListener() {
					@Override public void onConsumeResponse(BillingResult br, String token2) {
						//TODO: what if something goes wrong?
						//NB: purchase handle must be exhausted at this point, repeating the call won't do anything
						if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							System.err.println("[KDStore] onConsumeResponse: " + br.getDebugMessage());
						}
					}
				}
			);
		}
	}

	/**
	 * The success path passes a null err, and the error path passes a null result together with
	 * the throwable.
	 */
	private interface QueryPurchasesResponseListener {
		void onQueryPurchasesResponse(Purchase.PurchasesResult result, Throwable err);
	}

	/**
	 * Runs the blocking queryPurchases on m_WorkQueue and hands the result, or the thrown error,
	 * back on the activity's UI thread.
	 */
	private void queryPurchasesAsync(final BillingClient client, final String skuType, final QueryPurchasesResponseListener listener)
	{
		final Activity activity = m_Context.getNative().getActivity();
		m_WorkQueue.execute(new Runnable() {
			@Override public void run() {
				try {
					final Purchase.PurchasesResult purchasesResult = client.queryPurchases(skuType);
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							listener.onQueryPurchasesResponse(purchasesResult, null);
						}
					});
				} catch (final Throwable th) {
					th.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							listener.onQueryPurchasesResponse(null, th);
						}
					});
				}
			}
		});
	}

	/**
	 * Subscriptions are queried first, then in-app items, and each OK result passes through
	 * onPurchasesUpdated. Only the in-app step decides the restore request's outcome: state 2 on
	 * OK, otherwise state 1 with the code description or the exception message, followed by one
	 * notification. A failed subscription query is skipped silently.
	 */
	@Override public KDNativeStore.Request RestorePurchases()
	{
		final RequestImpl request = new RequestImpl(null);

		queryPurchasesAsync(m_BillingClient, BillingClient.SkuType.SUBS, new QueryPurchasesResponseListener() {
			@Override public void onQueryPurchasesResponse(Purchase.PurchasesResult result, Throwable err) {
				if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
				}
				queryPurchasesAsync(m_BillingClient, BillingClient.SkuType.INAPP, new QueryPurchasesResponseListener() {
					@Override public void onQueryPurchasesResponse(Purchase.PurchasesResult result, Throwable err) {
						if (result != null) {
							if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
								request.SetState(2, (String)null);
							} else {
								request.SetState(1, getResponseDesc(result.getResponseCode()));
							}
						} else {
							request.SetState(1, err.getLocalizedMessage());
						}
						m_Context.onRequestStateChanged(request);
					}
				});
			}
		});
		// Because the request sits in m_Requests, an error reaching onPurchasesUpdated while it is
		// still -1 also marks it failed or canceled.
		m_Requests.put(null, request); //NB: state is updated in the callbacks above
		return request;
	}

	//=================================================================

	@Override public void onBillingSetupFinished(BillingResult br)
	{
		//TODO: disable UI while this is not done.
		RestorePurchases();
	}

	/**
	 * Reconnects unless Close has already cleared the client.
	 */
	@Override public void onBillingServiceDisconnected()
	{
		if (m_BillingClient != null) {
			m_BillingClient.startConnection(this);
		}
	}

	/**
	 * On OK, each PURCHASED item is verified with m_PublicKey. A request still at -1 becomes 0,
	 * any other request becomes 2, and an unknown SKU gets a new request that ends in state 2;
	 * failed verification sets 1. On any other code, each request still at -1 becomes 3 for a user
	 * cancel or 1 otherwise. Each change is reported to the context.
	 */
	@Override public void onPurchasesUpdated(BillingResult br, List<Purchase> purchases)
	{
		int responseCode = br.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			if (purchases == null) return;
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
				RequestImpl request = m_Requests.get(purchase.getSku());
				if (request == null) {
					request = new RequestImpl(purchase.getSku());
					request.SetState(2, purchase);
					m_Requests.put(purchase.getSku(), request);
				}
				try {
					verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
					// For example, BeginPurchase on "gem" leaves -1, so this update sets 0; a
					// later restore that sees "gem" again finds it at 0 and sets 2.
					request.SetState(request.GetState() == -1 ? 0 : 2, purchase);
				} catch (Throwable error) {
					error.printStackTrace();
					request.SetState(1, error.getLocalizedMessage());
				}
				m_Context.onRequestStateChanged(request);
			}
		} else {
			// An error response names no SKU, so every pending request, including a restore under
			// the null key, gets the same outcome.
			for (RequestImpl request : m_Requests.values()) {
				if (request.GetState() != -1) continue;
				if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
					request.SetState(3, getResponseDesc(responseCode));
				} else {
					request.SetState(1, getResponseDesc(responseCode));
				}
				m_Context.onRequestStateChanged(request);
			}
		}
	}
}
