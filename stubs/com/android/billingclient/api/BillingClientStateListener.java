/*
 * Stand-in for the Play Billing 3.x BillingClientStateListener (Google Play is absent here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);
	void onBillingServiceDisconnected();
}
