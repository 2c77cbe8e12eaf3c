/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

import org.json.JSONObject;

public final class Product
{
	private final String m_Sku;
	private final JSONObject m_Item;
	public Product(String sku, JSONObject item) { m_Sku = sku; m_Item = item; }
	public String getSku() { return m_Sku; }
	public String getTitle() { return m_Item.optString("title"); }
	public String getDescription() { return m_Item.optString("description"); }
	public String getPrice() { return m_Item.optString("price"); }
	public String getSmallIconUrl() { return m_Item.optString("icon"); }
	public CoinsReward getCoinsReward() { return m_Item.has("coins") ? new CoinsReward(m_Item.optInt("coins")) : null; }
}
