/* Stand-in for Amazon In-App Purchasing 2.0 (not served on Maven Central): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId
{
	private final String m_Id = UUID.randomUUID().toString();
	@Override public boolean equals(Object other) { return other instanceof RequestId && ((RequestId)other).m_Id.equals(m_Id); }
	@Override public int hashCode() { return m_Id.hashCode(); }
	@Override public String toString() { return m_Id; }
}
