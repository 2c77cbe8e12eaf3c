package com.g5e;

import org.json.JSONException;
import org.json.JSONObject;

/** The in-app store interface each store's KDStore implements, and what the game hands to it. */
public class KDNativeStore
{
	public interface Provider
	{
		void Close();
		String GetAppLink();
		String GetTitle();
		Product GetProduct(String id);
		Request BeginPurchase(Product product);
		void FinishPurchase(Request request, boolean consumable);
		Request RestorePurchases();
	}

	/** Implemented by the game and handed to each KDStore constructor. */
	public interface Context
	{
		KDNativeContext getNative();
		JSONObject getConfig();
		String getString(String name);
		void onRequestStateChanged(Request request);
	}

	public static abstract class Product
	{
		public abstract Object GetNativeObject();
		public abstract String GetID();
		public abstract String GetLocalizedTitle();
		public abstract String GetLocalizedDescription();
		public abstract String GetLocalizedPrice();
		public abstract String GetIconURL();
		public abstract int GetRewardAmount();
		public abstract String GetCurrencyCode();
	}

	/** States: -1 no result yet, 0 purchased, 1 error, 2 restored, 3 canceled. */
	public static abstract class Request
	{
		public abstract Object GetNativeObject();
		public abstract String GetOrderID() throws JSONException;
		public abstract String GetProductID();
		public abstract String GetReceipt();
		public abstract int GetState();
		public abstract String GetLocalizedError();
	}
}
