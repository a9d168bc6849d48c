/*
 * Stand-in for the Play Billing 3.x ConsumeResponseListener (Google Play is absent here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult result, String purchaseToken);
}
