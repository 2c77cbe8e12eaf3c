/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse
{
	private final Map<String, Product> m_Products;
	private final Set<String> m_Unavailable;
	public ProductDataResponse(RequestId requestId, Map<String, Product> products, Set<String> unavailableSkus) { m_Products = products; m_Unavailable = unavailableSkus; }
	public Map<String, Product> getProductData() { return m_Products; }
	public Set<String> getUnavailableSkus() { return m_Unavailable; }
}
