/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId m_RequestId;
	private final RequestStatus m_Status;
	private final UserData m_User;
	private final List<Receipt> m_Receipts;
	private final boolean m_HasMore;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData user, List<Receipt> receipts, boolean hasMore)
	{
		m_RequestId = requestId; m_Status = status; m_User = user; m_Receipts = receipts; m_HasMore = hasMore;
	}

	public RequestId getRequestId() { return m_RequestId; }
	public RequestStatus getRequestStatus() { return m_Status; }
	public UserData getUserData() { return m_User; }
	public List<Receipt> getReceipts() { return m_Receipts; }
	public boolean hasMore() { return m_HasMore; }
}
