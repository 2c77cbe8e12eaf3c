/* Stand-in for the ONE store IAP v17 API (not served on Maven Central): only what com.g5e.onestore.KDStore calls. */
package com.onestore.iap.api;

public enum IapResult
{
	RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_ITEM_NOT_OWNED
}
