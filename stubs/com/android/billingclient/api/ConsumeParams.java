/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

public class ConsumeParams
{
	private String m_Token;
	public String getPurchaseToken() { return m_Token; }
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final ConsumeParams m_Params = new ConsumeParams();
		public Builder setPurchaseToken(String purchaseToken) { m_Params.m_Token = purchaseToken; return this; }
		public ConsumeParams build() { return m_Params; }
	}
}
