/* Stand-in for Play Billing Library 3.x (not served on Maven Central): only what com.g5e.google.KDStore calls. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	private String m_Type;
	private List<String> m_Skus;
	public String getSkuType() { return m_Type; }
	public List<String> getSkusList() { return m_Skus; }
	public static Builder newBuilder() { return new Builder(); }

	public static class Builder
	{
		private final SkuDetailsParams m_Params = new SkuDetailsParams();
		public Builder setType(String type) { m_Params.m_Type = type; return this; }
		public Builder setSkusList(List<String> skus) { m_Params.m_Skus = skus; return this; }
		public SkuDetailsParams build() { return m_Params; }
	}
}
