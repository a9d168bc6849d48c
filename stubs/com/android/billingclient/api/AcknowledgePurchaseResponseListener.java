/*
 * Stand-in for the Play Billing 3.x AcknowledgePurchaseResponseListener (Google Play is absent here).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}
