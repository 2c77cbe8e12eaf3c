/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

public class BillingResult
{
	private final int m_Code;
	private final String m_Message;
	public BillingResult(int code, String debugMessage) { m_Code = code; m_Message = debugMessage; }
	public int getResponseCode() { return m_Code; }
	public String getDebugMessage() { return m_Message; }
}
