/*
 * Shared helpers for the store tests. One RSA key pair is made when the class loads; PUBLIC_KEY is
 * its base64 X.509 form for an RSA_KEY config entry, and sign produces signatures that verify
 * against it. An instance serves as the game's store context and returns resource names unchanged.
 * The error-code assertion and the looper idling are used by every store test class.
 */
package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import example.GameActivity;

/** The game's store context for tests: records each request state change; and the key pair a test signs purchases with. */
public class StoreTestSupport implements KDNativeStore.Context
{
	public static final KeyPair KEYS;
	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KEYS = generator.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Static fields initialize in textual order; this line has to stay below the block that sets
	 * KEYS, or it would read null.
	 */
	public static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

	/**
	 * The algorithm must match the store's check: the Google tests pass SHA1withRSA and the
	 * onestore tests pass SHA512withRSA.
	 */
	public static String sign(String algorithm, String json) throws Exception
	{
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(KEYS.getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/**
	 * Passes only when GetProduct throws a KDNativeError with exactly this code; a returned
	 * product fails the test, and other exceptions propagate.
	 */
	public static void assertProductError(int code, KDNativeStore.Provider store, String id)
	{
		try {
			store.GetProduct(id);
			org.junit.Assert.fail("KDNativeError " + code + " expected");
		} catch (KDNativeError e) {
			org.junit.Assert.assertEquals(code, e.code);
		}
	}

	/** Lets the stand-in's answers, and what they start in turn, arrive on the main looper, after any background work. */
	public static void idle() throws InterruptedException
	{
		// Four rounds of a 30 ms sleep followed by a looper drain let a chain of up to four
		// background-to-main hops complete.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public final List<KDNativeStore.Request> changes = new ArrayList<KDNativeStore.Request>();
	public final GameActivity activity;
	private final JSONObject m_Config;

	public StoreTestSupport(GameActivity activity, JSONObject config) { this.activity = activity; m_Config = config; }

	@Override public KDNativeContext getNative() { return activity.nativeContext; }
	@Override public JSONObject getConfig() { return m_Config; }
	/**
	 * Returns the resource name itself, so tests compare localized errors against names such as
	 * "purchase_canceled".
	 */
	@Override public String getString(String name) { return name; }
	@Override public void onRequestStateChanged(KDNativeStore.Request request) { changes.add(request); }
}
