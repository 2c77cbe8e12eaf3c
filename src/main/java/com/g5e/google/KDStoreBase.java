/*
 * Holds the Google Play store logic that needs no billing client. The constructor reads the config
 * once: the public key used for signature checks, and the groups of subscription ids that decide
 * each id's SKU type. It also maps billing response codes to KD error codes and to texts shown to
 * the user, and checks a purchase's signature. The class is abstract, so the Provider methods not
 * defined here come from a subclass, which shares the context, the key, the groups and a
 * single-thread work queue that Close shuts down.
 */
package com.g5e.google;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Google Play's part that does not touch the billing client: store config, error codes and the purchase signature check. */
public abstract class KDStoreBase implements KDNativeStore.Provider
{
	protected final KDNativeStore.Context m_Context;
	/**
	 * Null when RSA_KEY is absent from the config; verifyPurchase then rejects every purchase.
	 */
	protected final String m_PublicKey;
	/**
	 * Each inner list is one group of subscription ids, kept in config order.
	 */
	protected final List<List<String>> m_SubscriptionGroups = new ArrayList<List<String>>();
	/**
	 * A single thread runs submitted tasks one at a time, in the order they were submitted.
	 */
	protected final ExecutorService m_WorkQueue = Executors.newSingleThreadExecutor();

	protected KDStoreBase(KDNativeStore.Context context) throws JSONException
	{
		m_Context = context;
		JSONObject config = context.getConfig();
		m_PublicKey = config.optString("RSA_KEY", null);
		JSONArray groups = config.optJSONArray("SUBSCRIPTIONS");
		// A missing or non-array SUBSCRIPTIONS leaves the groups empty, and then every id is
		// treated as INAPP; a group that is not itself an array throws JSONException out of the
		// constructor.
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONArray group = groups.getJSONArray(i);
			List<String> ids = new ArrayList<String>();
			for (int j = 0; j < group.length(); j++) ids.add(group.getString(j));
			m_SubscriptionGroups.add(ids);
		}
	}

	@Override public void Close() { m_WorkQueue.shutdown(); }

	@Override public String GetTitle() { return "Google Play"; }

	@Override public String GetAppLink()
	{
		// Builds the store page address from the activity's package name, so the context must
		// already have a native context with an activity.
		return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
	}

	/**
	 * Returns the first group that contains id, or null if no group does; an id listed in two
	 * groups resolves to the earlier group.
	 */
	static List<String> findStringGroup(List<List<String>> groups, String id)
	{
		for (List<String> group : groups) {
			if (group.contains(id)) return group;
		}
		return null;
	}

	String guessSkuType(String id)
	{
		// With the groups [["vip_monthly","vip_yearly"]], "vip_yearly" gives SUBS and "coins_100"
		// gives INAPP.
		return findStringGroup(m_SubscriptionGroups, id) != null ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
	}

	static int getResponseErr(int responseCode)
	{
		// OK maps to 0, meaning no error; every code not listed below falls through to 18.
		switch (responseCode) {
			case BillingClient.BillingResponseCode.OK: return 0;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.ERROR: return 5; // try again
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return 24; // no such product
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return 27; // not supported
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return 13; // exists
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return 17; // invalid argument
			default: return 18; // I/O error
		}
	}

	String getResponseDesc(int responseCode)
	{
		switch (responseCode) {
			// These three texts come from the game's localized strings through the context; the
			// rest are fixed English, and any code not listed here is shown with its number.
			case BillingClient.BillingResponseCode.USER_CANCELED: return m_Context.getString("purchase_canceled");
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return m_Context.getString("service_offline");
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return m_Context.getString("service_unavailable");
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "Item unavailable";
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "Item already owned";
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "Item not owned";
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Feature not supported";
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "Developer error";
			default: return "Billing error " + responseCode;
		}
	}

	/** Google Play's purchase check: SHA1withRSA over the purchase JSON, with the app's base64 X.509 public key. */
	static void verifyPurchase(String publicKey, String signedJson, String signature) throws GeneralSecurityException
	{
		// Fails before any crypto work when no key is configured, so a purchase is never accepted
		// without a check.
		if (publicKey == null || publicKey.isEmpty()) throw new GeneralSecurityException("No public key to verify the purchase");
		Signature verifier = Signature.getInstance("SHA1withRSA");
		// The key is base64 of an X.509 SubjectPublicKeyInfo; bytes that do not parse as an RSA
		// key throw a GeneralSecurityException subclass.
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
		// The signature covers the JSON's exact UTF-8 bytes, so any change to the text, even
		// whitespace, makes verification fail.
		verifier.update(signedJson.getBytes(StandardCharsets.UTF_8));
		// SignatureException extends GeneralSecurityException, so a caller that catches the
		// declared type also sees a mismatch.
		if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) throw new SignatureException("Purchase signature does not verify");
	}
}
