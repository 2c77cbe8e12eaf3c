/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

public final class PurchaseResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final RequestId m_RequestId;
	private final RequestStatus m_Status;
	private final Receipt m_Receipt;
	private final UserData m_User;

	public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt, UserData user)
	{
		m_RequestId = requestId; m_Status = status; m_Receipt = receipt; m_User = user;
	}

	public RequestId getRequestId() { return m_RequestId; }
	public RequestStatus getRequestStatus() { return m_Status; }
	public Receipt getReceipt() { return m_Receipt; }
	public UserData getUserData() { return m_User; }
}
