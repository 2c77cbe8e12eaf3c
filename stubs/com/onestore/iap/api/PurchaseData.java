/* Stand-in for the ONE store IAP v17 API (not served on Maven Central): only what com.g5e.onestore.KDStore calls. */
package com.onestore.iap.api;

public class PurchaseData
{
	/**
	 * The builder sets every field, but only the order id, product id and purchase data have
	 * getters here, unlike the ONE store class.
	 */
	private String m_OrderId, m_PackageName, m_ProductId, m_PurchaseId, m_DeveloperPayload, m_Signature, m_PurchaseData;
	private long m_PurchaseTime;
	private int m_PurchaseState, m_RecurringState;

	public String getOrderId() { return m_OrderId; }
	public String getProductId() { return m_ProductId; }
	public String getPurchaseData() { return m_PurchaseData; }

	public static Builder builder() { return new Builder(); }

	public static class Builder
	{
		private final PurchaseData m_Data = new PurchaseData();
		public Builder orderId(String value) { m_Data.m_OrderId = value; return this; }
		public Builder packageName(String value) { m_Data.m_PackageName = value; return this; }
		public Builder productId(String value) { m_Data.m_ProductId = value; return this; }
		public Builder purchaseTime(long value) { m_Data.m_PurchaseTime = value; return this; }
		public Builder purchaseState(int value) { m_Data.m_PurchaseState = value; return this; }
		public Builder recurringState(int value) { m_Data.m_RecurringState = value; return this; }
		public Builder purchaseId(String value) { m_Data.m_PurchaseId = value; return this; }
		public Builder developerPayload(String value) { m_Data.m_DeveloperPayload = value; return this; }
		public Builder signature(String value) { m_Data.m_Signature = value; return this; }
		public Builder purchaseData(String value) { m_Data.m_PurchaseData = value; return this; }
		public PurchaseData build() { return m_Data; }
	}
}
