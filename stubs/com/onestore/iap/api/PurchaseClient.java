/* Stand-in for the ONE store IAP v17 API (not served on Maven Central): only what com.g5e.onestore.KDStore calls. */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Answers on the main looper: connected, billing supported, products from products.json, no owned purchases, consume OK.
 * A purchase opens the store's purchase screen for a result; handlePurchaseData checks what it returns against the public key.
 */
public class PurchaseClient
{
	/** The purchase screen's result extras: the purchase JSON and its base64 SHA512withRSA signature. */
	public static final String EXTRA_PURCHASE_DATA = "purchaseData", EXTRA_SIGNATURE = "purchaseSignature";

	public interface ErrorListener
	{
		void onError(IapResult result);
		void onErrorRemoteException();
		void onErrorSecurityException();
		void onErrorNeedUpdateException();
	}
	public interface ServiceConnectionListener { void onConnected(); void onDisconnected(); void onErrorNeedUpdateException(); }
	public interface BillingSupportedListener extends ErrorListener { void onSuccess(); }
	public interface QueryProductsListener extends ErrorListener { void onSuccess(List<ProductDetail> productDetailList); }
	public interface QueryPurchaseListener extends ErrorListener { void onSuccess(List<PurchaseData> purchaseDataList, String continuationToken); }
	public interface PurchaseFlowListener extends ErrorListener { void onSuccess(PurchaseData purchaseData); }
	public interface ConsumeListener extends ErrorListener { void onSuccess(PurchaseData purchaseData); }

	private final Handler m_Main = new Handler(Looper.getMainLooper());
	private final String m_PublicKey;
	private PurchaseFlowListener m_PurchaseFlow;

	public PurchaseClient(Context context, String publicKey) { m_PublicKey = publicKey; }

	public void connect(final ServiceConnectionListener listener)
	{
		// Always connects and never reports a disconnect or a needed update, unlike the ONE store
		// client, which binds to the store's service.
		m_Main.post(new Runnable() { public void run() { listener.onConnected(); } });
	}

	public void terminate() { m_PurchaseFlow = null; }

	public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener)
	{
		m_Main.post(new Runnable() { public void run() { listener.onSuccess(); } });
	}

	public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener)
	{
		final List<ProductDetail> found = new ArrayList<ProductDetail>();
		try {
			JSONObject catalogue = new JSONObject(new Scanner(PurchaseClient.class.getResourceAsStream("/products.json"), "UTF-8").useDelimiter("\\A").next());
			for (String id : productIds) {
				JSONObject item = catalogue.optJSONObject(id);
				String type = item == null ? null : item.getString("type").equals("subs") ? IapEnum.ProductType.AUTO.getType() : IapEnum.ProductType.IN_APP.getType();
				if (type != null && (type.equals(productType) || productType.equals(IapEnum.ProductType.ALL.getType()))) {
					found.add(new ProductDetail(id, item.getString("title"), item.getString("price")));
				}
			}
		} catch (Exception e) {
			// A missing or unreadable products.json throws here, where the ONE store client
			// reports failures through the listener's error methods.
			throw new RuntimeException(e);
		}
		m_Main.post(new Runnable() { public void run() { listener.onSuccess(found); } });
	}

	public void queryPurchasesAsync(int apiVersion, String productType, final QueryPurchaseListener listener)
	{
		// Always an empty purchase list with an empty continuation token, unlike the store, which
		// returns the user's owned purchases.
		m_Main.post(new Runnable() { public void run() { listener.onSuccess(new ArrayList<PurchaseData>(), ""); } });
	}

	public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String developerPayload,
		String productType, String orderId, String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener)
	{
		m_PurchaseFlow = listener;
		activity.startActivityForResult(new Intent("com.onestore.iap.PURCHASE").putExtra("productId", productId), requestCode);
	}

	/** Reads the purchase the purchase screen returned and hands it to the flow's listener once its signature verifies. */
	public boolean handlePurchaseData(Intent data)
	{
		String json = data.getStringExtra(EXTRA_PURCHASE_DATA), signature = data.getStringExtra(EXTRA_SIGNATURE);
		try {
			Signature verifier = Signature.getInstance("SHA512withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				JSONObject purchase = new JSONObject(json);
				m_PurchaseFlow.onSuccess(PurchaseData.builder().orderId(purchase.optString("orderId")).productId(purchase.optString("productId"))
					.signature(signature).purchaseData(json).build());
				return true;
			}
		} catch (Exception e) {
			Log.e("PurchaseClient", "purchase data: " + e);
		}
		m_PurchaseFlow.onErrorSecurityException();
		return false;
	}

	public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener)
	{
		m_Main.post(new Runnable() { public void run() { listener.onSuccess(purchaseData); } });
	}

	public static void launchUpdateOrInstallFlow(Activity activity)
	{
		// Only logs, where the ONE store client opens the screen to install or update the store.
		Log.i("PurchaseClient", "the ONE store service needs an update or install");
	}
}
