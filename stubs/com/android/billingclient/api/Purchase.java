/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }

	private final String m_Json;
	private final String m_Signature;
	private final JSONObject m_Parsed;

	public Purchase(String originalJson, String signature) throws JSONException
	{
		m_Json = originalJson; m_Signature = signature; m_Parsed = new JSONObject(originalJson);
	}

	public String getOriginalJson() { return m_Json; }
	public String getSignature() { return m_Signature; }
	public String getSku() { return m_Parsed.optString("productId"); }
	public String getOrderId() { return m_Parsed.optString("orderId"); }
	/**
	 * Reads only the purchaseToken key and gives null when it is absent; the Play class also reads
	 * a token key and gives an empty string.
	 */
	public String getPurchaseToken() { return m_Parsed.optString("purchaseToken", null); }
	public int getPurchaseState() { return m_Parsed.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED; }

	public static class PurchasesResult
	{
		private final BillingResult m_Result;
		private final List<Purchase> m_Purchases;
		public PurchasesResult(BillingResult result, List<Purchase> purchases) { m_Result = result; m_Purchases = purchases; }
		public BillingResult getBillingResult() { return m_Result; }
		public int getResponseCode() { return m_Result.getResponseCode(); }
		public List<Purchase> getPurchasesList() { return m_Purchases; }
	}
}
