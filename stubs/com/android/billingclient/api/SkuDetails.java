/*
 * Stand-in for the Play Billing 3.x product details (Google Play is absent here), read from their
 * JSON: productId, type, price, price_amount_micros, price_currency_code, title, description.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject m_json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		m_json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return m_json.optString("productId");
	}

	public String getType() {
		return m_json.optString("type");
	}

	public String getPrice() {
		return m_json.optString("price");
	}

	public long getPriceAmountMicros() {
		return m_json.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return m_json.optString("price_currency_code");
	}

	public String getTitle() {
		return m_json.optString("title");
	}

	public String getDescription() {
		return m_json.optString("description");
	}
}
