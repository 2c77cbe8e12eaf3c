/*
 * Callback that takes one argument of type A and returns an R.
 */
package com.april;

public interface Callback1<R, A> {
	R execute(A arg);
}
