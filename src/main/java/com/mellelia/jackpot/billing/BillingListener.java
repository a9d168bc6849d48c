package com.mellelia.jackpot.billing;

/**
 * The game's receiver of BillingService results. Failures carry the billing library's response
 * code or one of BillingService's own codes (100, 102); successes carry JSON.
 */
public interface BillingListener {
    void setupSucceeded();
    void setupFailed(int responseCode, String error);
    void queryInventorySucceeded(String json);
    void queryInventoryFailed(int responseCode, String error);
    void purchaseSucceeded();
    void purchaseSucceeded(String json);
    void purchaseFailed(int responseCode, String error);
    void consumeSucceeded(String json);
    void consumeFailed(int responseCode, String error);
    void acknowledgeSucceeded(String json);
    void acknowledgeFailed(int responseCode, String error);
    void queryPurchasesSucceeded(String json);
    void queryPurchasesFailed(int responseCode, String error);
}
