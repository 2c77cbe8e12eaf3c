/*
 * Connects the native store layer to ONE store billing through a PurchaseClient. The constructor
 * connects it, and the connection listener asks whether billing is supported; until that answer
 * arrives, product lookups throw and a restore is held back. Product details are queried one ID at
 * a time and cached in m_Products, where null marks an invalid ID. Purchases run through an
 * activity whose request code maps back to a RequestImpl in onActivityResult. Restores and
 * consumes are serialized through m_DependentQueue, and receipts being consumed are stored in
 * SharedPreferences so failed consumes are retried after the next successful billing check.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Added to the native result listeners in the constructor and removed again in Close, so
 * onActivityResult sees every activity result in between and filters by request code.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener{
    private static final String StoreLogID = "KDStore[ONEstore]";

    /**
     * Starts at ACTIVITY_REQUEST_CODE_LAST so the first generateRequestId call wraps it to
     * ACTIVITY_REQUEST_CODE_FIRST; being static, the sequence is shared by every KDStore instance.
     */
    private static int m_RequestSerialNo = KDStore.ACTIVITY_REQUEST_CODE_LAST;

    // Request flow of BeginPurchase & RestorePurchases
    // m_DependentQueue.isEmpty() is true when no external request. If |m_DependentQueue| isn't empty, external request will be added to the |m_DependentQueue|.
    // When external request which in |m_DependentQueue| begin, this module manage the state by itself on request flow until all of request flow is done.
    private boolean m_IsDependentQueueActive = false;
    /**
     * The head entry is the runnable currently in flight; it stays at index 0 until its listener
     * calls OnDependentExecuteDone, which removes it and runs the next one.
     */
    private ArrayList<Runnable> m_DependentQueue = new ArrayList<Runnable>();
    // m_PendedRestore is reserved request of restore which is requested before this module initialized completely.
    private RequestImpl m_PendedRestore = null;
    // Store state
    private PurchaseClient m_PurchaseClient;
    /**
     * Stays BILLING_STATE_NONE until KDBillingSupportedListener gets an answer, including the
     * whole time service-unavailable errors are being retried every second.
     */
    private int m_BillingStatus = BILLING_STATE_NONE;

    // All products are in m_Products, even if product is invalid.
    // This module queues requested products.
    private final ArrayList<String> m_ProductRequests = new ArrayList<String>();
    /**
     * A key mapped to null means the product was queried and judged invalid, while an absent key
     * means it is not resolved yet and GetProduct queues a query for it.
     */
    private final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();

    // Key is request serial key. For onActivityResult
    private final Map<Integer, RequestImpl> m_Requests = new HashMap<Integer, RequestImpl>();

    // Storage to retry error on consume
    private final SharedPreferences m_UnfinishedPurchases;
    /**
     * Supplies the activity, config, localized strings and the onRequestStateChanged callback
     * through which request outcomes are reported.
     */
    private final KDNativeStore.Context m_Context;
    /**
     * Read from config key RSA_KEY and handed to PurchaseClient; null when there is no config, and
     * the empty string from optString when the config lacks the key.
     */
    private String m_PublicKey;
    /**
     * Read from config key PID and used only by GetAppLink; null when there is no config.
     */
    private String m_AppID;

    /**
     * The listener registration and the connect call come last, so every field the connection and
     * billing callbacks touch is already set when they run.
     */
    public KDStore(KDNativeStore.Context context){
        m_Context = context;
        // Unfinished purchases for retry on error.
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
        JSONObject storeConfig = context.getConfig();
        if (storeConfig != null) {
            m_PublicKey = storeConfig.optString("RSA_KEY");
            m_AppID = storeConfig.optString("PID"); // ONE Store only
        } else {
            Log.e(StoreLogID, "No config for ONEstore service");
        }
        m_PurchaseClient = new PurchaseClient(context.getNative().getActivity(), m_PublicKey);
        m_Context.getNative().onResultListeners.add(this);
        m_PurchaseClient.connect(new KDServiceConnectionListener(this));
    }

    private static final int API_VERSION = 5;

    private static final int BILLING_STATE_NONE = 0;
    private static final int BILLING_STATE_AVAILABLE = 1;
    private static final int BILLING_STATE_UNAVAILABLE = 2;


    @Override
    public String GetTitle() {
        return "ONE Store";
    }

    @Override
    public void Close() {
        m_PurchaseClient.terminate();

        // Removing the listener means onActivityResult receives no further request codes after
        // Close.
        m_Context.getNative().onResultListeners.remove(this);
    }

    @Override
    public String GetAppLink() {
        // With no config m_AppID is null, and Java string concatenation then appends the text
        // null.
        return "http://onesto.re/" + m_AppID;
    }

    @Override
    public KDNativeStore.Product GetProduct(String productID) {
        ProductImpl product;

        // Three outcomes: a cached product is returned, a cached null throws error 24, and an
        // absent ID queues a query and throws error 5 so the caller asks again later.
        if (!m_Products.containsKey(productID)) {
            // Billing support request is made in constructor of this module. So the request of GetProduct temporary fails, doesn't mean error.
            switch (m_BillingStatus) {
                case BILLING_STATE_NONE:
                    // Not ready yet
                    throw new KDNativeError(5);

                case BILLING_STATE_AVAILABLE:
                    break;
                case BILLING_STATE_UNAVAILABLE:
                    // ONE store isn't support billing on device.
                    throw new KDNativeError(27);
            }

            // Request query to remote to get product information
            if (!m_ProductRequests.contains(productID)) {
                // An ID already waiting is not added twice, so repeated GetProduct calls for the
                // same pending ID issue no extra query.
                m_ProductRequests.add(productID);
                // A query starts only when the list was empty before this add; otherwise one is
                // already in flight and TryRequestNextProduct picks this ID up later. Example:
                // calls for A then B give the list [A, B] but start only A's query, and B is
                // queried after A's answer removes A.
                if (m_ProductRequests.size() == 1) {
                    // The list has exactly this one ID here; the clone gives the query its own
                    // list object, separate from m_ProductRequests, which keeps changing.
                    m_PurchaseClient.queryProductsAsync(API_VERSION, (ArrayList<String>)m_ProductRequests.clone(), IapEnum.ProductType.ALL.getType(), new KDQueryProductsListener(productID, this));
                }
            }

            // Thrown even after queuing: the product can be returned only on a later call, once
            // the answer has been cached.
            throw new KDNativeError(5);

        } else {
            product = m_Products.get(productID);
            if (product == null) {
                // Product was queried and found invalid.
                throw new KDNativeError(24);
            }
        }

        return product;
    }

    /**
     * One instance serves a whole restore: it receives the IN_APP answer first and is then reused
     * for the AUTO query, with m_InAppTypeChecked telling the two answers apart. m_Request is the
     * caller's restore request and is reported only after both passes.
     */
    private static class KDQueryPurchaseListener implements PurchaseClient.QueryPurchaseListener {
        private RequestImpl m_Request;
        private KDStore m_Store;
        private boolean m_InAppTypeChecked;

        KDQueryPurchaseListener(RequestImpl request, KDStore store) {
            m_InAppTypeChecked = false;
            m_Request = request;
            m_Store = store;
        }

        /**
         * An error on either the IN_APP or the AUTO pass ends the whole restore with state 1,
         * reports it and releases the dependent queue.
         */
        private void OnFail(String error) {
            m_Request.SetState(1, error);
            m_Store.m_Context.onRequestStateChanged(m_Request);
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String continuationToken) {
            // This response type can be applied to both subscription and in-app purchase.
            // continuationToken is not used.

            for (PurchaseData purchaseData : purchaseDataList) {
                // Each owned purchase is reported as its own RequestImpl in state 2 carrying its
                // PurchaseData, so GetReceipt returns a receipt and FinishPurchase can consume it.
                RequestImpl request = new RequestImpl(purchaseData.getProductId());
                request.SetPurchaseData(purchaseData);
                request.SetState(2, null);

                m_Store.m_Context.onRequestStateChanged(request);
            }

            // Second pass: both product types have been listed, so the caller's restore request
            // completes with state 2 and the queue moves on.
            if (m_InAppTypeChecked) {
                m_Request.SetState(2, null);
                m_Store.m_Context.onRequestStateChanged(m_Request);

                m_Store.OnDependentExecuteDone();

            } else {
                // IN_APP items are done, query AUTO items next
                m_InAppTypeChecked = true;
                // The AUTO query is appended to the tail before OnDependentExecuteDone removes the
                // current IN_APP entry, so it runs after any work already queued and its answer
                // comes back to this same listener.
                final KDQueryPurchaseListener listener = this;
                m_Store.DependentExecute(new Runnable() {
                    public void run() {
                        m_Store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.AUTO.getType(), listener);
                    }
                });

                // Releases the IN_APP entry; the queue is never empty at this point, so the next
                // entry, which is the AUTO query when nothing else waits, runs at once.
                m_Store.OnDependentExecuteDone();
            }
        }

        @Override
        public void onErrorRemoteException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void onErrorSecurityException() {
            OnFail("Fatal error");
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
            // OnFail runs first, so the restore is reported failed and the queue released before
            // the update flow is launched.
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "QueryPurchaseListener onError, " + result.toString());

            OnFail(m_Store.GetErrorDescription(result));
        }
    }

    /**
     * A single instance is reused for a chain of queries: m_ProductID names the ID whose query is
     * in flight, and each callback removes it from m_ProductRequests before querying the new head.
     */
    private static class KDQueryProductsListener implements PurchaseClient.QueryProductsListener {
        private String m_ProductID;
        private KDStore m_Store;

        KDQueryProductsListener(String productID, KDStore store) {
            m_ProductID = productID;
            m_Store = store;
        }

        private void TryRequestNextProduct() {
            // request next product if remaining product exists.

            if (m_Store.m_ProductRequests.isEmpty())
                return;

            // Reassigning m_ProductID before querying keeps the callbacks pointing at the ID just
            // requested; every follow-up query carries exactly one ID.
            m_ProductID = m_Store.m_ProductRequests.get(0);
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(m_ProductID);
            m_Store.m_PurchaseClient.queryProductsAsync(API_VERSION, ids, IapEnum.ProductType.ALL.getType(), this);
        }

        @Override
        public void onSuccess(List<ProductDetail> productDetailList) {
            // This response type can be applied to both subscription and in-app purchase
            // remove request queue
            m_Store.m_ProductRequests.remove(m_ProductID);

            // Only the ID that was asked for is marked invalid; details found are cached under the
            // ID each detail reports.
            if (productDetailList.size() == 0) {
                // Empty result means the product ID isn't valid. Assign a nil product.
                m_Store.m_Products.put(m_ProductID, null);
            }

            // cache products
            for (ProductDetail detail : productDetailList) {
                m_Store.m_Products.put(detail.getProductId(), new ProductImpl(detail));
            }

            TryRequestNextProduct();
        }

        @Override
        public void onErrorRemoteException() {
            // fail
            m_Store.m_ProductRequests.remove(m_ProductID);
            // Process as error and assign a nil product.
            m_Store.m_Products.put(m_ProductID, null);

            TryRequestNextProduct();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "QueryProductsListener SecurityException");
            // fail
            m_Store.m_ProductRequests.remove(m_ProductID);
            // Process as error and assign a nil product.
            m_Store.m_Products.put(m_ProductID, null);

            TryRequestNextProduct();
        }

        @Override
        public void onErrorNeedUpdateException() {
            // Only removes the ID; nothing is cached, so a later GetProduct for this ID queues a
            // fresh query.
            m_Store.m_ProductRequests.remove(m_ProductID);

            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "QueryProductsListener " + m_ProductID + " onError: " + result.toString());
            // fail
            m_Store.m_ProductRequests.remove(m_ProductID);
            // Only an unavailable-item result marks the product invalid; other errors leave it
            // uncached, so a later GetProduct for it queries again.
            if (result == IapResult.RESULT_ITEM_UNAVAILABLE) {
                // Product ID doesn't exist. Assign a nil product.
                m_Store.m_Products.put(m_ProductID, null);
            }

            TryRequestNextProduct();
        }
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        // The request code comes from generateRequestId so onActivityResult can map the activity
        // result back to this request through m_Requests.
        int requestSN = generateRequestId();
        final RequestImpl purchase = new RequestImpl(product.GetID());

        m_Requests.put(requestSN, purchase);

        // Every purchase is launched with an empty order ID and payload, product type ALL and the
        // subscription flag off.
        String orderID = "", productID = product.GetID(), developerPayload = "";
        String productType = IapEnum.ProductType.ALL.getType();
        boolean containSubscription = false;
        m_PurchaseClient.launchPurchaseFlowAsync(API_VERSION, m_Context.getNative().getActivity(), requestSN, productID, developerPayload, productType, orderID, "", containSubscription, new KDPurchaseFlowListener(purchase, this));

        // Returned at once in state -1; the outcome is set later by KDPurchaseFlowListener and
        // reported from onActivityResult.
        return purchase;
    }

    /**
     * Only records the outcome on the request: success gives state 0 with PurchaseData, a user
     * cancel gives 3, and each other failure gives 1 with a message. None of these callbacks calls
     * onRequestStateChanged or touches the dependent queue.
     */
    private static class KDPurchaseFlowListener implements PurchaseClient.PurchaseFlowListener {
        private RequestImpl m_Request;
        private KDStore m_Store;

        KDPurchaseFlowListener(RequestImpl request, KDStore store) {
            m_Request = request;
            m_Store = store;
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            m_Request.SetPurchaseData(purchaseData);
            m_Request.SetState(0, null);
        }

        @Override
        public void onError(IapResult result) {
            if (result == IapResult.RESULT_USER_CANCELED) {
                m_Request.SetState(3, m_Store.m_Context.getString("purchase_canceled"));
            } else {
                m_Request.SetState(1, m_Store.GetErrorDescription(result));
            }
        }

        @Override
        public void onErrorRemoteException() {
            m_Request.SetState(1, m_Store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void onErrorSecurityException() {
            m_Request.SetState(1, "Fatal error");
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Request.SetState(1, "Need update or install ONEstore service");
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // The product ID is null because a restore is not tied to one product.
        final RequestImpl request = new RequestImpl(null);

        // Before billing support is known the request is held in m_PendedRestore, and
        // KDBillingSupportedListener later queues or fails it; a second early call replaces the
        // held request.
        if (m_BillingStatus == BILLING_STATE_NONE) {
            m_PendedRestore = request;

        } else {
            final KDStore store = this;
            // Otherwise the IN_APP query is queued behind any pending consumes or restores, and
            // its listener then queues the AUTO query.
            DependentExecute(new Runnable() {
                public void run() {
                    m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new KDQueryPurchaseListener(request, store));
                }
            });
        }

        return request;
    }

    /**
     * Decides whether the stored receipt key is dropped: success, a security error and an
     * item-not-owned error remove it, while remote errors, update errors and other results keep
     * it, so the consume is retried after the next successful billing check. Every callback
     * releases the dependent queue exactly once.
     */
    private static class KDConsumeListener implements PurchaseClient.ConsumeListener {
        private String m_Receipt;
        private KDStore m_Store;

        KDConsumeListener(String receipt, KDStore store) {
            m_Receipt = receipt;
            m_Store = store;
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            // commit writes synchronously, so the key is gone before the queue moves on.
            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();

            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(StoreLogID, "ConsumeListener RemoteException");

            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "ConsumeListener SecurityException");

            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();

            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Store.OnDependentExecuteDone();

            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "ConsumeListener onError, " + result.toString());

            // The queue is released before any retry is scheduled, so the delayed retry rejoins at
            // the tail instead of blocking the queue for that second.
            m_Store.OnDependentExecuteDone();

            if (result == IapResult.RESULT_ITEM_NOT_OWNED) {
                m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();

            } else if (result == IapResult.RESULT_SERVICE_UNAVAILABLE) {
                // The retry rebuilds PurchaseData from the stored receipt JSON; if it cannot be
                // parsed, the receipt stays in storage and no retry is scheduled.
                final PurchaseData data = CreatePurchaseDataFromReceipt(m_Receipt);
                if (data == null)
                    return; // Invalid receipt

                final KDConsumeListener listener = this;
                // new Handler() binds to the looper of the thread running this callback; after
                // 1000 ms the consume is queued again with this listener and receipt, and this
                // repeats as long as the service stays unavailable.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        m_Store.DependentExecute(new Runnable() {
                            public void run() {
                                m_Store.m_PurchaseClient.consumeAsync(API_VERSION, data, listener);
                            }
                        });
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void FinishPurchase(final KDNativeStore.Request request, boolean consumable) {
        // GetReceipt gives null unless the request is in state 0 or 2 with PurchaseData, so
        // failed, cancelled or pending requests are ignored here.
        final String receipt = request.GetReceipt();
        if (receipt == null)
            return;

        // The receipt string itself is the key, stored with a synchronous commit before consuming,
        // so if the consume fails or the process ends first, KDBillingSupportedListener.onSuccess
        // finds it and consumes again.
        m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();

        final KDStore store = this;

        // Queued so consumes never overlap each other or restore queries; the cast requires a
        // request created by this class.
        DependentExecute(new Runnable() {
            @Override
            public void run() {
                // consume item of previously purchased
                m_PurchaseClient.consumeAsync(API_VERSION, ((RequestImpl) request).GetPurchaseData(), new KDConsumeListener(receipt, store));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes outside [2222, 3333) belong to other activities and are ignored; this is the same
        // range generateRequestId produces.
        if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST)
            return;

        RequestImpl request = m_Requests.get(requestCode);

        try {
            // On RESULT_OK the returned intent goes to PurchaseClient.handlePurchaseData to be
            // parsed; any other result code marks the request cancelled with state 3.
            if (resultCode == Activity.RESULT_OK) {
                m_PurchaseClient.handlePurchaseData(data);

            } else {
                request.SetState(3, m_Context.getString("purchase_canceled"));
            }

        } catch (Throwable t) {
            // Any throwable from parsing becomes state 1 with its message, so the request is still
            // reported below.
            t.printStackTrace();
            request.SetState(1, t.getLocalizedMessage());
        }

        // This is where a purchase request gets reported, since KDPurchaseFlowListener only sets
        // its state.
        m_Context.onRequestStateChanged(request);
    }


    /**
     * Billing support is asked for only once the connection is up, and that answer is what moves
     * m_BillingStatus out of NONE.
     */
    private static class KDServiceConnectionListener implements PurchaseClient.ServiceConnectionListener {
        KDStore m_Store;

        KDServiceConnectionListener(KDStore store) {
            m_Store = store;
        }

        @Override
        public void onConnected() {
            m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, new KDBillingSupportedListener(m_Store));
        }

        @Override
        public void onErrorNeedUpdateException() {
            // The billing status stays NONE here, so GetProduct keeps throwing error 5 and an
            // early restore stays held.
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        /**
         * A disconnect changes no state; m_BillingStatus keeps its last value.
         */
        @Override
        public void onDisconnected() {
        }
    }

    private static class KDBillingSupportedListener implements PurchaseClient.BillingSupportedListener {
        private KDStore m_Store;

        KDBillingSupportedListener(KDStore store) {
            m_Store = store;
        }

        /**
         * Marks billing unavailable and fails a restore held from before the check, clearing it so
         * it is reported only once.
         */
        private void OnBillingUnavailable(String error) {
            m_Store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;

            if (m_Store.m_PendedRestore == null) {
                return;
            }

            m_Store.m_PendedRestore.SetState(1, error);
            m_Store.m_Context.onRequestStateChanged(m_Store.m_PendedRestore);

            m_Store.m_PendedRestore = null;
        }

        @Override
        public void onSuccess() {
            m_Store.m_BillingStatus = BILLING_STATE_AVAILABLE;

            // retry consuming purchases that weren't finished
            for (final String receipt : m_Store.m_UnfinishedPurchases.getAll().keySet()) {
                // Each stored receipt key is rebuilt into PurchaseData; keys that fail to parse
                // are skipped and left in storage.
                final PurchaseData data = CreatePurchaseDataFromReceipt(receipt);
                if (data == null)
                    continue; // Invalid receipt

                // These consumes are queued ahead of the held restore below, so the restore runs
                // after all of them.
                m_Store.DependentExecute(new Runnable() {
                    @Override
                    public void run() {
                        // consume item of previously purchased
                        m_Store.m_PurchaseClient.consumeAsync(API_VERSION, data, new KDConsumeListener(receipt, m_Store));
                    }
                });
            }

            if (m_Store.m_PendedRestore == null) {
                return;
            }

            // Captured in a final local because m_PendedRestore is cleared right after queuing,
            // while the runnable may run later.
            final RequestImpl request = m_Store.m_PendedRestore;

            m_Store.DependentExecute(new Runnable() {
                public void run() {
                    m_Store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new KDQueryPurchaseListener(request, m_Store));
                }
            });

            m_Store.m_PendedRestore = null;
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "BillingSupportedListener - OnError: " + result.toString());

            // Service-unavailable results are retried every 1000 ms with the same listener for as
            // long as that result repeats, leaving m_BillingStatus at NONE; any other result ends
            // in OnBillingUnavailable.
            if (result == IapResult.RESULT_SERVICE_UNAVAILABLE) {
                // retry
                final KDBillingSupportedListener listener = this;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, listener); // retry after 1 sec
                    }
                }, 1000);
            } else {
                OnBillingUnavailable(m_Store.GetErrorDescription(result));
            }
        }

        @Override
        public void onErrorRemoteException() {
            OnBillingUnavailable(m_Store.m_Context.getString("service_unavailable"));
            Log.e(StoreLogID, "BillingSupportedListener RemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            OnBillingUnavailable("Fatal error");
            Log.e(StoreLogID, "BillingSupportedListener SecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnBillingUnavailable("Need update or install ONEstore service");
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }
    }

    // Detail of error
    private String GetErrorDescription(IapResult result) {
        // Two results get localized text; any other result falls back to its toString.
        if (result == IapResult.RESULT_SERVICE_UNAVAILABLE)
            return m_Context.getString("service_offline");
        else if (result == IapResult.RESULT_BILLING_UNAVAILABLE)
            return m_Context.getString("service_unavailable");
        else
            return result.toString();
    }

    /**
     * Request codes for purchases lie in [FIRST, LAST): 1111 values, 2222 through 3332.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;

    /**
     * Increments and wraps: 3332 gives 3333, which is not below LAST, so it becomes 2222, and the
     * first call goes from 3334 to 2222 the same way. After 1111 purchases a code repeats and
     * replaces the older entry in m_Requests.
     */
    private static int generateRequestId() {
        int id = m_RequestSerialNo + 1;
        if (id >= ACTIVITY_REQUEST_CODE_LAST)
            id = ACTIVITY_REQUEST_CODE_FIRST;

        return m_RequestSerialNo = id;
    }

    /**
     * Rebuilds PurchaseData from a stored receipt so a consume can be retried without the original
     * object. Missing keys become empty strings or 0 through the opt getters, the signature is
     * empty and the whole receipt is kept as purchaseData; any failure, such as text that is not
     * JSON, gives null, which callers skip.
     */
    private static PurchaseData CreatePurchaseDataFromReceipt(String receipt) {
        try {
            JSONObject productJson = new JSONObject(receipt);

            return PurchaseData.builder()
                    .orderId(productJson.optString("orderId"))
                    .packageName(productJson.optString("packageName"))
                    .productId(productJson.optString("productId"))
                    .purchaseTime(productJson.optLong("purchaseTime"))
                    .purchaseState(productJson.optInt("purchaseState"))
                    .recurringState(productJson.optInt("recurringState"))
                    .purchaseId(productJson.optString("purchaseId"))
                    .developerPayload(productJson.optString("developerPayload"))
                    .signature("")
                    .purchaseData(receipt)
                    .build();

        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Must be called exactly once per runnable the queue started, from that runnable's listener:
     * it drops the finished head and starts the next, or marks the queue idle when none is left.
     * On an empty queue remove(0) throws.
     */
    private void OnDependentExecuteDone() {
        m_DependentQueue.remove(0);
        if (m_DependentQueue.isEmpty())
            m_IsDependentQueueActive = false;

        else
            m_DependentQueue.get(0).run();
    }

    /**
     * Runs the runnable at once only when the queue is idle; otherwise OnDependentExecuteDone
     * starts it in turn. The queue is empty whenever it is idle, so a runnable started here sits
     * at index 0 as expected. Example: consume A is appended and runs, restore B is appended and
     * waits, and B runs when A's listener calls OnDependentExecuteDone.
     */
    private void DependentExecute(Runnable runnable) {
        m_DependentQueue.add(runnable);

        if (m_IsDependentQueueActive)
            return;

        m_IsDependentQueueActive = true;

        runnable.run();
    }

    /**
     * Wraps a ProductDetail from the product query; only ID, title and price come from it, while
     * description, currency code and icon URL are null and the reward amount is 0.
     */
    static class ProductImpl extends KDNativeStore.Product {
        final ProductDetail m_Product;

        ProductImpl(ProductDetail product) {
            m_Product = product;
        }

        @Override
        public Object GetNativeObject() {
            return m_Product;
        }

        @Override
        public String GetID() {
            return m_Product.getProductId();
        }

        @Override
        public String GetLocalizedTitle() {
            return m_Product.getTitle();
        }


        @Override
        public String GetLocalizedDescription() {
            return null;
        }

        @Override
        public String GetLocalizedPrice() {
            return m_Product.getPrice();
        }

        @Override
        public String GetCurrencyCode() {
            return null;
        }

        @Override
        public String GetIconURL() {
            return null;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }

    /**
     * State starts at -1 and is set by listeners: 0 after a purchase, 1 on failure with a message,
     * 2 for a restored purchase or a finished restore, 3 on cancel; GetReceipt depends on it.
     */
    static class RequestImpl extends KDNativeStore.Request {
        private int m_State;
        private PurchaseData m_PurchaseData;
        private String m_Error;
        final String m_ProductID;

        RequestImpl(String productID) {
            m_ProductID = productID;
            m_State = -1;
            m_PurchaseData = null;
            m_Error = null;
        }

        void SetPurchaseData(PurchaseData purchaseData) {
            m_PurchaseData = purchaseData;
        }

        PurchaseData GetPurchaseData() {
            return m_PurchaseData;
        }

        @Override
        public Object GetNativeObject() {
            return m_PurchaseData;
        }

        /**
         * Each call replaces the previous error; success states pass null.
         */
        final void SetState(int state, String error) {
            m_State = state;
            m_Error = error;
        }

        @Override
        public String GetOrderID() {
            // Null until purchase data has been set by a listener.
            return m_PurchaseData == null ? null : m_PurchaseData.getOrderId();
        }

        @Override
        public String GetProductID() {
            return m_ProductID;
        }

        @Override
        public String GetReceipt() {
            // Receipt is only available for purchased (0) or restored (2) requests
            if ((m_State == 0 || m_State == 2) && m_PurchaseData != null)
                return m_PurchaseData.getPurchaseData();

            else
                return null;
        }

        @Override
        public int GetState() {
            return m_State;
        }

        @Override
        public String GetLocalizedError() {
            return m_Error;
        }
    }
}
