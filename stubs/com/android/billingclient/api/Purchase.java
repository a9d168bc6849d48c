/*
 * Stand-in for the Play Billing 3.x purchase (Google Play is absent here), read from its JSON.
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {
		private final int m_responseCode;
		private final List<Purchase> m_purchases;

		PurchasesResult(int responseCode, List<Purchase> purchases) {
			m_responseCode = responseCode;
			m_purchases = purchases;
		}

		public int getResponseCode() {
			return m_responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return m_purchases;
		}
	}

	private final String m_originalJson;
	private final String m_signature;
	private final JSONObject m_json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		m_json = new JSONObject(jsonPurchaseInfo);
	}

	public String getOrderId() {
		return m_json.optString("orderId");
	}

	public String getPackageName() {
		return m_json.optString("packageName");
	}

	public String getSku() {
		return m_json.optString("productId");
	}

	public long getPurchaseTime() {
		return m_json.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return m_json.optString("purchaseToken");
	}

	public String getDeveloperPayload() {
		return m_json.optString("developerPayload");
	}

	public boolean isAutoRenewing() {
		return m_json.optBoolean("autoRenewing");
	}

	public boolean isAcknowledged() {
		return m_json.optBoolean("acknowledged");
	}

	public int getPurchaseState() {
		return m_json.optInt("purchaseState");
	}

	public String getOriginalJson() {
		return m_originalJson;
	}

	public String getSignature() {
		return m_signature;
	}

	/**
	 * null when the purchase was made without an account id.
	 */
	public AccountIdentifiers getAccountIdentifiers() {
		if (!m_json.has("obfuscatedAccountId")) {
			return null;
		}
		return new AccountIdentifiers(m_json.optString("obfuscatedAccountId"), m_json.optString("obfuscatedProfileId", null));
	}
}
