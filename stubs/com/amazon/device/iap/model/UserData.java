/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

public final class UserData
{
	private final String m_UserId;
	public UserData(String userId) { m_UserId = userId; }
	public String getUserId() { return m_UserId; }
}
