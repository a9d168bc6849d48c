/*
 * Stand-in for the Play Billing 3.x PurchasesUpdatedListener (Google Play is absent here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
