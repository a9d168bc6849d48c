/*
 * Stand-in for the Play Billing 3.x SkuDetailsResponseListener (Google Play is absent here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
