/* Stand-in for Amazon In-App Purchasing 2.0 (not served on Maven Central): only what com.g5e.amzn.KDStore calls. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED }
