/* Stand-in for the ONE store IAP v17 API (not served on Maven Central): only what com.g5e.onestore.KDStore calls. */
package com.onestore.iap.api;

public class ProductDetail
{
	private final String m_ProductId, m_Title, m_Price;
	public ProductDetail(String productId, String title, String price) { m_ProductId = productId; m_Title = title; m_Price = price; }
	public String getProductId() { return m_ProductId; }
	public String getTitle() { return m_Title; }
	public String getPrice() { return m_Price; }
}
