/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

public final class Receipt
{
	private final String m_ReceiptId;
	private final String m_Sku;
	private final boolean m_Canceled;
	public Receipt(String receiptId, String sku, boolean canceled) { m_ReceiptId = receiptId; m_Sku = sku; m_Canceled = canceled; }
	public String getReceiptId() { return m_ReceiptId; }
	public String getSku() { return m_Sku; }
	public boolean isCanceled() { return m_Canceled; }
}
