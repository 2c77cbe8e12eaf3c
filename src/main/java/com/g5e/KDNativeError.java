package com.g5e;

/** An OpenKODE error code thrown to the native side (5 try again, 24 no such product, 27 not supported, 29 no data). */
public class KDNativeError extends RuntimeException
{
	public final int code;

	public KDNativeError(int code)
	{
		super("KD error " + code);
		this.code = code;
	}
}
