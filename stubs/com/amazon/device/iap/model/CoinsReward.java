/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

public final class CoinsReward
{
	private final int m_Amount;
	public CoinsReward(int amount) { m_Amount = amount; }
	public int getAmount() { return m_Amount; }
}
