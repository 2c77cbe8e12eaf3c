/*
 * Callback with no argument that returns an R; with R as Void it returns null.
 */
package com.april;

public interface Callback<R> {
	R execute();
}
