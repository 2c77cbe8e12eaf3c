/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private final JSONObject m_Json;
	public SkuDetails(String json) throws JSONException { m_Json = new JSONObject(json); }
	public String getSku() { return m_Json.optString("productId"); }
	public String getTitle() { return m_Json.optString("title"); }
	public String getDescription() { return m_Json.optString("description"); }
	public String getPrice() { return m_Json.optString("price"); }
	public String getIconUrl() { return m_Json.optString("iconUrl"); }
	public String getPriceCurrencyCode() { return m_Json.optString("currency"); }
}
