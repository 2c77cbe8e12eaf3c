/* Stand-in for Amazon In-App Purchasing 2.0 (the Appstore SDK on Maven Central answers only through the Appstore app): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

/** Each request is its own id: the service hands back the same object in its response. */
public final class RequestId
{
}
