/*
 * The store behind the Play Billing stand-in (Google Play, a device service, is absent here). Its
 * catalogue holds what the caller adds; it keeps what is bought, consumed and acknowledged. A
 * purchase flow ends unpaid (USER_CANCELED) unless the caller's own payNextPurchase() marks the
 * next one paid. Only tests call the public methods here.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore {
	static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
	/** Owned purchases' JSON by purchase token. */
	static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	static int connectionResponseCode = BillingClient.BillingResponseCode.OK;
	static boolean nextPurchasePaid = false;
	private static int orders = 0;

	public static void addProduct(SkuDetails details) {
		catalogue.put(details.getSku(), details);
	}

	public static void payNextPurchase() {
		nextPurchasePaid = true;
	}

	/**
	 * The answer to the next connections; OK by default.
	 */
	public static void setConnectionResponseCode(int code) {
		connectionResponseCode = code;
	}

	public static void clear() {
		catalogue.clear();
		owned.clear();
		connectionResponseCode = BillingClient.BillingResponseCode.OK;
		nextPurchasePaid = false;
	}

	/**
	 * Records a paid purchase of the flow's product, in place of the replaced subscription.
	 */
	static Purchase buy(String packageName, BillingFlowParams params) throws JSONException {
		if (params.oldSkuPurchaseToken != null) {
			owned.remove(params.oldSkuPurchaseToken);
		}
		orders++;
		JSONObject json = new JSONObject();
		json.put("orderId", "GPA.0000-" + orders);
		json.put("packageName", packageName);
		json.put("productId", params.skuDetails.getSku());
		json.put("type", params.skuDetails.getType());
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseToken", "token-" + orders + "-" + params.skuDetails.getSku());
		json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
		json.put("acknowledged", false);
		json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(params.skuDetails.getType()));
		json.put("obfuscatedAccountId", params.accountId);
		json.put("obfuscatedProfileId", params.profileId);
		owned.put(json.getString("purchaseToken"), json);
		return new Purchase(json.toString(), "");
	}

	static List<Purchase> ownedOfType(String skuType) throws JSONException {
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (JSONObject json : owned.values()) {
			if (skuType.equals(json.getString("type"))) {
				purchases.add(new Purchase(json.toString(), ""));
			}
		}
		return purchases;
	}
}
