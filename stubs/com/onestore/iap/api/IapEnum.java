/* Stand-in for the ONE store IAP v17 API (not served on Maven Central): only what com.g5e.onestore.KDStore calls. */
package com.onestore.iap.api;

public class IapEnum
{
	public enum ProductType
	{
		IN_APP("inapp"), AUTO("auto"), ALL("all");

		private final String m_Type;
		ProductType(String type) { m_Type = type; }
		public String getType() { return m_Type; }
	}
}
