/*
 * Connects a Unity game to Google Play Billing and reports every billing result to a
 * BillingListener, mostly as JSON strings. startSetup must run first, because it stores the
 * listener, builds the one BillingClient from Unity's current activity and opens the connection.
 * Requests then go through executeServiceRequest, which runs them at once while
 * mIsServiceConnected is true and otherwise reconnects first. Sku and purchase queries over
 * several sku types are chained through the queues mQuerySkus and mQueryPurchaseSkuTypes, so the
 * listener hears only once, after the last type. purchase needs SkuDetails cached in
 * mSkuDetailsArrayMap by an earlier query, and mIsInPurchase allows one purchase flow at a time.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum gives one shared instance. It implements PurchasesUpdatedListener because
 * startSetup registers this instance on the BillingClient, so results of launched purchase flows
 * arrive in onPurchasesUpdated.
 */
public enum BillingService implements PurchasesUpdatedListener {
    INSTANCE;

    // Debug Flag
    private boolean mDebugLog = false;
    // BillingService Listener
    private BillingListener mListener;
    // Unity Activity
    private Activity mUnityActivity;
    // BillingClient
    private BillingClient mBillingClient;
    // SkuDetails
    private HashMap<String, SkuDetails> mSkuDetailsArrayMap = new HashMap<>();
    // Serviceとの接続確認
    private boolean mIsServiceConnected;
    // 購入処理中フラグ
    private boolean mIsInPurchase = false;
    // InApp/Subscription問い合わせリスト
    private Queue<QuerySku> mQuerySkus = new ArrayDeque<>();
    // Purchases問い合わせリスト
    private Queue<String> mQueryPurchaseSkuTypes = new ArrayDeque<>();
    // 問い合わせCache用
    private List<Purchase> mPurchasesList = new ArrayList<>();

    // JsonTag
    static final String JSON_PURCHASES = "Purchases";
    /**
     * Top-level JSON keys. skusToJsonString uses only JSON_SKUS, while queryPurchasesToJsonString
     * uses both keys for two arrays that line up by index.
     */
    static final String JSON_SKUS = "Skus";

    static final String TAG = "BillingService";

    /**
     * Reported in place of a Play Billing response code for failures found in this class itself,
     * such as no client, a missing SkuDetails entry or a JSON build error.
     */
    static final int BILLING_SERVICE_ERROR = 100;
    /**
     * Reported only by ensureFinishPausedPurchase, when a purchase is still flagged as running at
     * the time the app pauses.
     */
    static final int PURCHASE_CANCELED_BY_APP_PAUSING=102;

    // Execute Listener
    private interface BillingExecuteListener {
        /**
         * execute runs the request once a connection exists. connectionFailed receives the setup
         * response code and a fixed message, and each caller routes them to its own *Failed
         * callback.
         */
        void execute();
        void connectionFailed(int _responseCode, String _error);
    }

    // QuerySku
    class QuerySku {
        /**
         * One batch of product ids that share a sku type, because a single SkuDetails query
         * accepts only one type.
         */
        private String[] skus;
        private String skuType;

        QuerySku(String[] _skus, String _skuType) {
            skus = _skus;
            skuType = _skuType;
        }
    }

    /**
     * Enable BillingService class Log to Logcat.
     */
    public void enableLogging(boolean _enabled) {
        // Only logDebug reads this flag; logError always writes to Logcat.
        mDebugLog = _enabled;
    }

    /**
     * Dispose BillingService.
     */
    public void dispose() {
        logDebug("Disposing the BillingClient.");

        // The connection is ended only if the client is ready. Clearing the reference makes later
        // calls report BILLING_SERVICE_ERROR "BillingService Unavailable." until startSetup runs
        // again.
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
            }
            mBillingClient = null;
        }
    }

    /**
     * Setup BillingService.
     */
    public void startSetup(BillingListener _listener) {
        logDebug("Starting setup.");
        mListener = _listener;

        mUnityActivity = UnityPlayer.currentActivity;
        // enablePendingPurchases lets the client return purchases in the PENDING state. That state
        // is why getPurchaseWithItemTypeJson has an isPending field and execQueryPurchases filters
        // on state.
        mBillingClient = BillingClient.newBuilder(mUnityActivity).setListener(this).enablePendingPurchases().build();

        // Setup connects directly instead of going through executeServiceRequest, so a new client
        // always gets its own startConnection, whatever mIsServiceConnected says.
        startServiceConnection(new BillingExecuteListener() {
            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.setupFailed(_responseCode, _error);
            }

            @Override
            public void execute() {
                mListener.setupSucceeded();
            }
        });
    }

    /**
     * Queries SkuDetails for the given in-app and subscription skus.
     */
    public void queryInventory(String[] skus, String[] subsSkus) {
        logDebug("Querying inventory.");

        // Both the queue and the cache are cleared first, so each call replaces all earlier
        // details. For example, querying ["a"] and then ["b"] leaves only b cached, and
        // purchase("a", ...) then fails with "Did not get the SkuDetail.".
        mQuerySkus.clear();
        mSkuDetailsArrayMap.clear();

        if (mBillingClient == null) {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // In-app ids are queued before subscription ids. A null or empty array adds no entry, so
        // skus=["a"] with subsSkus=null queues one INAPP batch.
        if ((skus != null) && (skus.length > 0)) {
            mQuerySkus.add(new QuerySku(skus, BillingClient.SkuType.INAPP));
        }
        if ((subsSkus != null) && (subsSkus.length > 0)) {
            mQuerySkus.add(new QuerySku(subsSkus, BillingClient.SkuType.SUBS));
        }
        if (mQuerySkus.size() == 0) {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "skus is not Exist.");
            return;
        }

        // Only the first batch is started here. mSkuDetailsResponseListener polls the rest after
        // each response arrives.
        QuerySku query_sku = mQuerySkus.poll();
        if (query_sku != null) {
            queryInventory(query_sku.skus, query_sku.skuType);
        } else {
            mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "query sku is not Exist.");
        }
    }

    /**
     * Queries SkuDetails for the given skus of one sku type.
     */
    private void queryInventory(String[] skus, String skuType) {
        // Every id is logged only when debug logging is on.
        logDebug("Querying(skus) Type " + skuType + ":");
        for (String sku : skus) {
            logDebug(sku);
        }

        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                List<String> skuList = Arrays.asList(skus);

                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(skuType)
                    .build();
                // All batches share one response listener. It merges the details into the cache
                // and decides whether to chain another batch or report.
                mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseListener);
            }

            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.queryInventoryFailed(_responseCode, _error);
            }
        });
    }

    /**
     * SkuDetails query callback for queryInventory. Continues with the next queued sku type, then reports all details.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult _result, List<SkuDetails> _skuDetailsList) {
            logDebug("querySkuDetailsAsync finished.");
            // Details are keyed by product id, so an id that is returned twice keeps the entry
            // from the later response.
            if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (SkuDetails skuDetails : _skuDetailsList) {
                    mSkuDetailsArrayMap.put(skuDetails.getSku(), skuDetails);
                }
                // With both in-app and subscription ids, this branch sends the second query and
                // returns. As a result the listener gets exactly one queryInventorySucceeded,
                // holding details for both types.
                if (mQuerySkus.size() > 0) {
                    QuerySku query_sku = mQuerySkus.poll();
                    if (query_sku != null) {
                        queryInventory(query_sku.skus, query_sku.skuType);
                        return;
                    }
                }
                // The JSON follows HashMap iteration order, not the order of the requested ids.
                String responseData = skusToJsonString(mSkuDetailsArrayMap.values());
                if (responseData == null) {
                    mListener.queryInventoryFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                } else {
                    mListener.queryInventorySucceeded(responseData);
                }

            } else {
                // A failure ends the chain. Any batches still queued stay in mQuerySkus until the
                // next queryInventory clears them.
                mListener.queryInventoryFailed(_result.getResponseCode(), createFailedMessageFromBillingResult("querySkuDetailsAsync", _result.getDebugMessage()));
            }
        }
    };

    /**
     * Starts the purchasing process for the given item.
     */
    public void purchase(String _productId, String _accountId, String _profileId) {
        // The proration mode is applied only when an old sku is given, so the 1 passed here with a
        // null old sku has no effect.
        purchase(_productId, _accountId, _profileId, null, 1);
    }

    /**
     * Starts the purchasing process for the given item. Replaces the old sku immediately with time proration.
     */
    public void purchaseWithTimeProration(String _productId, String _accountId, String _profileId, String _oldSkuId) {
        purchase(_productId, _accountId, _profileId, _oldSkuId, 1);
    }

    /**
     * Starts the purchasing process for the given item. Replaces the old sku immediately and charges the prorated price.
     */
    public void purchaseWithChargeProratedPrice(String _productId, String _accountId, String _profileId, String _oldSkuId) {
        purchase(_productId, _accountId, _profileId, _oldSkuId, 2);
    }

    /**
     * Starts the purchasing process for the given item. Replaces the old sku immediately without proration.
     */
    public void purchaseWithoutProration(String _productId, String _accountId, String _profileId, String _oldSkuId) {
        purchase(_productId, _accountId, _profileId, _oldSkuId, 3);
    }

    /**
     * Starts the purchasing process for the given item. Replaces the old sku deferred.
     */
    public void purchaseWithDeferred(String _productId, String _accountId, String _profileId, String _oldSkuId) {
        purchase(_productId, _accountId, _profileId, _oldSkuId, 4);
    }

    /**
     * Starts the purchasing process for the given item.
     */
    private void purchase(String _productId, String _accountId, String _profileId, String _oldSkuId, int _prorationMode) {
        // Both of these checks come before the flag is set, so a rejected call never clears the
        // flag of a purchase that is already running.
        if (mBillingClient == null) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }
        if (mIsInPurchase) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Purchase processing now.");
            return;
        }
        // From here on, every early return resets the flag. Otherwise a failed attempt would block
        // all later purchases with "Purchase processing now.".
        mIsInPurchase = true;

        // Details can come from queryInventory, or from execQueryPurchases for already-owned skus.
        // Without them no BillingFlowParams can be built.
        if (mSkuDetailsArrayMap.containsKey(_productId) == false) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the SkuDetail.");
            mIsInPurchase = false;
            return;
        }
        if ((_oldSkuId != null) && (mSkuDetailsArrayMap.containsKey(_oldSkuId) == false)) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the OldSkuDetail.");
            mIsInPurchase = false;
            return;
        }

        BillingFlowParams.Builder billing_flow_params = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetailsArrayMap.get(_productId));

        // A profile id is attached only together with an account id. A profile id given alone is
        // dropped.
        if (_accountId != null) {
            billing_flow_params.setObfuscatedAccountId(_accountId);
            if (_profileId != null) {
                billing_flow_params.setObfuscatedProfileId(_profileId);
            }
        }

        if (_oldSkuId != null) {
            // For a replacement, the token of the owned old subscription is looked up through the
            // synchronous queryPurchases on SUBS, and the first purchase whose sku matches wins.
            Purchase.PurchasesResult purchase_result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchase_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the Purchase Information.");
                mIsInPurchase = false;
                return;
            }

            String token = null;
            for (Purchase purchase : purchase_result.getPurchasesList()) {
                if (_oldSkuId.equals(purchase.getSku())) {
                    token = purchase.getPurchaseToken();
                    break;
                }
            }
            if (token == null) {
                mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Did not get the PurchaseToken.");
                mIsInPurchase = false;
                return;
            }

            // The token found here identifies the subscription being replaced, and the mode chosen
            // by the public wrapper is attached with it.
            billing_flow_params.setOldSku(_oldSkuId, token).setReplaceSkusProrationMode(_prorationMode);
        }
        
        // mIsInPurchase stays true past this point. onPurchasesUpdated, ensureFinishPausedPurchase
        // or a connection failure clears it.
        purchaseRequest(billing_flow_params.build());
    }

    /**
     * Do Purchase Request to GooglePlayBilling.
     */
    private void purchaseRequest(final BillingFlowParams _params) {
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                // A non-OK launch result is only logged here and is not passed to the listener
                // from this branch.
                BillingResult result = mBillingClient.launchBillingFlow(mUnityActivity, _params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logError("Failed to launchBillingFlow. code: " + result.getResponseCode() + " message:" + result.getDebugMessage());
                }
            }

            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.purchaseFailed(_responseCode, _error);
                mIsInPurchase = false;
            }
        });
    }

    /**
     * Purchase Callback Listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult _result, List<Purchase> _purchase_list) {
        // Every path through this callback clears mIsInPurchase, so a new purchase can start after
        // any outcome.
        if (mBillingClient == null) {
            mListener.purchaseFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            mIsInPurchase = false;
            return;
        }

        if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            logDebug("Successful purchase.");

            // An OK result with a null list calls the parameterless purchaseSucceeded, so the
            // listener gets no purchase data.
            if (_purchase_list == null) {
                mListener.purchaseSucceeded();
            } else {
                // Each purchase gets its own callback. The item type comes from the cached
                // details; when the sku is not cached it is null, and org.json then leaves
                // itemType out of the object.
                for (Purchase purchase : _purchase_list) {
                    String item_type = null;
                    if (mSkuDetailsArrayMap.containsKey(purchase.getSku())) {
                        item_type = mSkuDetailsArrayMap.get(purchase.getSku()).getType();
                    }
                    JSONObject purchase_json = getPurchaseWithItemTypeJson(purchase, item_type);
                    if (purchase_json == null) {
                        mListener.purchaseFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.purchaseSucceeded(purchase_json.toString());
                    }
                }
            }
            mIsInPurchase = false;

        } else {
            // Non-OK codes such as a user cancel are passed through unchanged, with the debug
            // message or "none.".
            mListener.purchaseFailed(_result.getResponseCode(), createFailedMessageFromBillingResult("onPurchasesUpdated", _result.getDebugMessage()));
            mIsInPurchase = false;
        }
    }

    /**
     * Ensure Purchase Canceled When App onPause. But if Google Play Billing request Purchase Success, do nothing.
     */
    public boolean ensureFinishPausedPurchase() {
        // Returns true only when a purchase was still flagged. In that case it reports
        // PURCHASE_CANCELED_BY_APP_PAUSING and clears the flag. It returns false with no callback
        // when there is no client or no flow is running.
        logDebug("Ensure finish paused purchase.");

        if (mBillingClient == null) {
            return false;
        }
        if (mIsInPurchase == false) {
            return false;
        }

        mListener.purchaseFailed(PURCHASE_CANCELED_BY_APP_PAUSING, "Purchase canceled by app pausing.");
        mIsInPurchase = false;

        return true;
    }

    /**
     * Consumes an in-app purchase. Interested parties can monitor when this attempt succeeds or fails.
     */
    public void consume(String _productId, String _purchaseToken) {
        consume(_productId, _purchaseToken, null);
    }

    /**
     * Consumes an in-app purchase. Interested parties can monitor when this attempt succeeds or fails.
     */
    public void consume(final String _productId, final String _purchaseToken, String _purchaseData) {
        logDebug("Consuming token:" + _purchaseToken + " sku:" + _productId);
        if (mBillingClient == null) {
            mListener.consumeFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // The listener is built for each call so it captures _productId. The success JSON uses the
        // token handed back by the callback.
        final ConsumeResponseListener mConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult _result, String _purchaseToken) {
                logDebug("Consume finished.");

                if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String data = consumeResultToJsonString(_productId, _purchaseToken);
                    if (data == null) {
                        mListener.consumeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.consumeSucceeded(data);
                    }
                } else {
                    mListener.consumeFailed(_result.getResponseCode(), createFailedMessageFromBillingResult("consume", _result.getDebugMessage()));
                }
            }
        };

        // The params are built before the connection check, so the same request runs whether
        // execute is called at once or after a reconnect.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(_purchaseToken).build();
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                mBillingClient.consumeAsync(params, mConsumeListener);
            }

            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.consumeFailed(_responseCode, _error);
            }
        });
    }

    /**
     * Acknowledges an in-app purchase. Interested parties can monitor when this attempt succeeds or fails.
     */
    public void acknowledge(String _productId, String _purchaseToken) {
        acknowledge(_productId, _purchaseToken, null);
    }

    /**
     * Acknowledges an in-app purchase. Interested parties can monitor when this attempt succeeds or fails.
     */
    public void acknowledge(final String _productId, final String _purchaseToken, String _purchaseData) {
        logDebug("Acknowledge token:" + _purchaseToken + " sku:" + _productId);
        if (mBillingClient == null) {
            mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        // Only the SUBS list is checked. A subscription matching token, sku and acknowledged state
        // is reported as acknowledged with no network call, while an in-app token matches nothing
        // and falls through to acknowledgePurchase.
        Purchase.PurchasesResult purchases_result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchases_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases_result.getPurchasesList()) {
                if ((_purchaseToken.equals(purchase.getPurchaseToken()))
                    && (_productId.equals(purchase.getSku()))
                    && (purchase.isAcknowledged()== true))
                {
                    logDebug("already acknowledged.");
                    String data = acknowledgeResultToJsonString(_productId);
                    if (data == null) {
                        mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.acknowledgeSucceeded(data);
                    }
                    return;
                }
            }
        } else {
            // If the purchase list cannot be read, the whole acknowledge fails and
            // acknowledgePurchase is never called.
            mListener.acknowledgeFailed(purchases_result.getResponseCode(), "query purchases failed from acknowledge.");
            return;
        }

        // Success and the already-acknowledged path build the same JSON, so the listener cannot
        // tell the two apart.
        final AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult _result) {
                logDebug("Acknowledge finished.");

                if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    String data = acknowledgeResultToJsonString(_productId);
                    if (data == null) {
                        mListener.acknowledgeFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
                    } else {
                        mListener.acknowledgeSucceeded(data);
                    }
                } else {
                    mListener.acknowledgeFailed(_result.getResponseCode(), createFailedMessageFromBillingResult("acknowledge", _result.getDebugMessage()));
                }
            }
        };

        final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(_purchaseToken).build();
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                // The acknowledge result arrives asynchronously in the listener built above.
                mBillingClient.acknowledgePurchase(params, mAcknowledgePurchaseResponseListener);
            }

            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.acknowledgeFailed(_responseCode, _error);
            }
        });
    }

    /**
     * Output Logcat when mDebugLog is true.
     */
    private void logDebug(String msg) {
        // Debug output is suppressed unless enableLogging(true) was called.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Output Logcat Error Log.
     */
    private void logError(String _error) {
        Log.e(TAG, "**** Error: " + _error);
    }

    /**
     * Start Connection to GooglePlayBilling.
     */
    private void startServiceConnection(final BillingExecuteListener billingExecuteListener) {
        // onBillingSetupFinished runs the pending request once, on OK, or routes the setup code to
        // connectionFailed. A disconnect only clears the flag, so the next executeServiceRequest
        // reconnects and nothing is retried on its own.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult _result) {
                logDebug("Setup finished. Response code: " + _result.getResponseCode());

                if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    logDebug("Setup Success.");

                    billingExecuteListener.execute();
                } else {
                    mIsServiceConnected = false;
                    billingExecuteListener.connectionFailed(_result.getResponseCode(), "Billing Setup Failure.");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Service Disconnected.");
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * GooglePlayBillingと接続ができているかを確認する.
     * 接続ができている場合は、そのままTaskを実行する.
     * 接続ができていない場合は、接続を試行して、TaskはConnect成功時に実行する.
     */
    private void executeServiceRequest(BillingExecuteListener billingExecuteListener) {
        // The flag, not the client's own ready state, decides whether to reconnect. It is set only
        // by the callbacks in startServiceConnection.
        if (mIsServiceConnected) {
            billingExecuteListener.execute();
        } else {
            startServiceConnection(billingExecuteListener);
        }
    }

    /**
     * queryPurchases Request to GooglePlayBilling.
     */
    public void queryPurchases() {
        logDebug("queryPurchases.");

        // Clearing both first means results from an earlier query never mix into this one. INAPP
        // is then queried before SUBS, and all purchases collect into mPurchasesList.
        mQueryPurchaseSkuTypes.clear();
        mPurchasesList.clear();

        if (mBillingClient == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        mQueryPurchaseSkuTypes.add(BillingClient.SkuType.INAPP);
        mQueryPurchaseSkuTypes.add(BillingClient.SkuType.SUBS);
        requestQueryPurchases();
    }

    /**
     * queryPurchases Request to GooglePlayBilling.
     */
    public void queryPurchases(String _skuType) {
        logDebug("queryPurchases.");

        // Same flow as the overload with no arguments, limited to the one given sku type.
        mQueryPurchaseSkuTypes.clear();
        mPurchasesList.clear();

        if (mBillingClient == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "BillingService Unavailable.");
            return;
        }

        mQueryPurchaseSkuTypes.add(_skuType);
        requestQueryPurchases();
    }

    /**
     * queryPurchases Request to GooglePlayBilling.
     */
    private void requestQueryPurchases() {
        executeServiceRequest(new BillingExecuteListener() {
            @Override
            public void execute() {
                // Only the first type is started here. queryPurchasesFinished polls the rest after
                // each type completes.
                String query_sku_type = mQueryPurchaseSkuTypes.poll();
                if (query_sku_type != null) {
                    execQueryPurchases(query_sku_type);
                } else {
                    mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "query purchase sku type is not Exist.");
                }
            }

            @Override
            public void connectionFailed(int _responseCode, String _error) {
                mListener.queryPurchasesFailed(_responseCode, _error);
            }
        });
    }

    /**
     * queryPurchases Request to GooglePlayBilling.
     */
    private void execQueryPurchases(final String _skuType) {
        // This uses the client's synchronous queryPurchases. A non-OK code stops the chain with
        // "Resume Error.", and types that are still queued stay unqueried.
        Purchase.PurchasesResult purchases_result = mBillingClient.queryPurchases(_skuType);

        if (purchases_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.queryPurchasesFailed(purchases_result.getResponseCode(), "Resume Error.");
            return;
        }

        List<Purchase> purchases = purchases_result.getPurchasesList();
        List<String> sku_list = new ArrayList<>();

        for (Purchase purchase : purchases) {
            // Only PURCHASED entries are kept. Pending and other states are logged and dropped, so
            // they never reach the listener from here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                mPurchasesList.add(purchase);
            } else {
                logDebug("PurchaseState num is " + purchase.getPurchaseState() + ". not purchased.");
            }
        }
        // Skus without cached details are collected so that each purchase can later be paired with
        // its details. They are fetched with the current type, because a SkuDetails query takes
        // one type.
        for (Purchase c_purchase : mPurchasesList) {
            if (mSkuDetailsArrayMap.containsKey(c_purchase.getSku()) == false) {
                sku_list.add(c_purchase.getSku());
            }
        }
        // With missing details, the chain continues through
        // mSkuDetailsResponseFromQueryPurchasesListener. Otherwise it moves straight on to the
        // next type or to the final report.
        if (sku_list.size() > 0) {
            executeServiceRequest(new BillingExecuteListener() {
                @Override
                public void execute() {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(sku_list).setType(_skuType)
                        .build();
                    mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseFromQueryPurchasesListener);
                }

                @Override
                public void connectionFailed(int _responseCode, String _error) {
                    mListener.queryPurchasesFailed(_responseCode, _error);
                }
            });
        } else {
            queryPurchasesFinished();
        }
    }

    /**
     * query Purchase Finish callback.
     */
    private void queryPurchasesFinished() {
        // For the no-argument queryPurchases, SUBS is run here after INAPP. Once the queue is
        // empty, the whole accumulated list is reported in one callback.
        if (mQueryPurchaseSkuTypes.size() > 0) {
            String query_sku_type = mQueryPurchaseSkuTypes.poll();
            if (query_sku_type != null) {
                execQueryPurchases(query_sku_type);
                return;
            }
        }

        // Building the JSON fails if any kept purchase still has no cached details, for example
        // when Play returned none for its sku, and the listener then gets "Json Parse Error.".
        String data = queryPurchasesToJsonString(mPurchasesList);
        if (data == null) {
            mListener.queryPurchasesFailed(BILLING_SERVICE_ERROR, "Json Parse Error.");
        } else {
            mListener.queryPurchasesSucceeded(data);
        }
    }

    /**
     * SkuDetails query callback for purchased skus whose details were not cached yet.
     */
    private SkuDetailsResponseListener mSkuDetailsResponseFromQueryPurchasesListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult _result, List<SkuDetails> _skuDetailsList) {
            logDebug("querySkuDetailsAsync finished.");

            // The fetched details also stay in the shared cache, so a later purchase or
            // replacement can use them.
            if (_result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (SkuDetails skuDetails : _skuDetailsList) {
                    mSkuDetailsArrayMap.put(skuDetails.getSku(), skuDetails);
                }
                queryPurchasesFinished();

            } else {
                mListener.queryPurchasesFailed(_result.getResponseCode(), createFailedMessageFromBillingResult("querySkuDetailsAsync", _result.getDebugMessage()));
            }
        }
    };

    /**
     * QueryPurchases Result to Json String.
     */
    private String queryPurchasesToJsonString(List<Purchase> purchases) {
        // Builds {"Purchases":[...],"Skus":[...]} with one details entry per purchase at the same
        // index. For example, one purchase of "gem" gives Purchases[0].productId "gem" and Skus[0]
        // holding the details of "gem".
        try {
            JSONObject result_json = new JSONObject();
            JSONArray purchases_json = new JSONArray();
            JSONArray skus_json = new JSONArray();

            for (Purchase purchase : purchases) {
                SkuDetails sku_detail = mSkuDetailsArrayMap.get(purchase.getSku());
                // One purchase without details fails the whole result instead of returning a
                // partial list.
                if (sku_detail == null) {
                    logError("mSkuDetailsArrayMap does not contain sku: " + purchase.getSku());
                    return null;
                }

                JSONObject purchase_json = getPurchaseWithItemTypeJson(purchase, sku_detail.getType());
                if (purchase_json == null) {
                    return null;
                }
                purchases_json.put(purchase_json);

                JSONObject sku_detail_json = getSkuDetailsJson(sku_detail);
                if (sku_detail_json == null) {
                    return null;
                }
                skus_json.put(sku_detail_json);
            }

            result_json.put(JSON_PURCHASES, purchases_json);
            result_json.put(JSON_SKUS, skus_json);
            return result_json.toString();

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * querySkuDetailsAsync Result to Json String.
     */
    private String skusToJsonString(Collection<SkuDetails> skus) {
        // Builds {"Skus":[...]} from every cached detail. An empty collection still yields the key
        // with an empty array.
        try {
            JSONArray skus_json = new JSONArray();
            for (SkuDetails sku_detail : skus) {
                JSONObject sku_detail_json = getSkuDetailsJson(sku_detail);
                if (sku_detail_json == null) {
                    return null;
                }
                skus_json.put(sku_detail_json);
            }
            JSONObject result_json = new JSONObject();
            result_json.put(JSON_SKUS, skus_json);
            return result_json.toString();

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Consume Parse.
     */
    private String consumeResultToJsonString(String _productId, String _purchaseToken) {
        try {
            JSONObject result_json = new JSONObject();

            // The token key here is purchase_token, unlike purchaseToken in the purchase JSON, so
            // readers must use the matching name.
            result_json.put("productId", _productId);
            result_json.put("purchase_token", _purchaseToken);
            return result_json.toString();

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Acknowledge Parse.
     */
    private String acknowledgeResultToJsonString(String _productId) {
        try {
            JSONObject result_json = new JSONObject();

            // The only field is the product id. The token is not echoed back for acknowledge.
            result_json.put("productId", _productId);
            return result_json.toString();

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Purchase.
     */
    private JSONObject getPurchaseWithItemTypeJson(Purchase purchase, String item_type) {
        try {
            JSONObject json = new JSONObject();

            // Each field is copied from the Purchase, plus the caller-supplied itemType, and
            // isPending is true only for the PENDING state. Purchases from execQueryPurchases are
            // always PURCHASED, so only onPurchasesUpdated can report isPending true.
            json.put("orderId", purchase.getOrderId());
            json.put("packageName", purchase.getPackageName());
            json.put("productId", purchase.getSku());
            json.put("purchaseTime", purchase.getPurchaseTime());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("developerPayload", purchase.getDeveloperPayload());
            json.put("autoRenewing", purchase.isAutoRenewing());
            json.put("acknowledged", purchase.isAcknowledged());
            json.put("originalJson", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            json.put("itemType", item_type);
            json.put("isPending", purchase.getPurchaseState()==Purchase.PurchaseState.PENDING);

            // Both ids default to empty strings when the purchase has no account identifiers. If
            // the identifiers object returns a null id, org.json omits that key instead.
            String accountId="";
            String profileId="";
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                accountId = accountIdentifiers.getObfuscatedAccountId();
                profileId = accountIdentifiers.getObfuscatedProfileId();
            }
            json.put("accountId", accountId);
            json.put("profileId", profileId);

            return json;

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * SkuDetails.
     */
    private JSONObject getSkuDetailsJson(SkuDetails sku_detail) {
        JSONObject json = new JSONObject();
        try {
            // The price is given both as display text and as price_amount_micros, a long in
            // millionths of the currency unit.
            json.put("productId", sku_detail.getSku());
            json.put("type", sku_detail.getType());
            json.put("price", sku_detail.getPrice());
            json.put("price_amount_micros", sku_detail.getPriceAmountMicros());
            json.put("price_currency_code", sku_detail.getPriceCurrencyCode());
            json.put("title", sku_detail.getTitle());
            json.put("description", sku_detail.getDescription());
            return json;

        } catch (JSONException e) {
            logError("Json Parse Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Create Failed Message.
     */
    private String createFailedMessageFromBillingResult(String _methodName, String _resultMessage) {
        // A null or empty message becomes "none.". For example, ("consume", null) gives "Failed to
        // consume message: none.".
        return String.format("Failed to %s message: %s", _methodName, _resultMessage == null || _resultMessage.isEmpty() ? "none." : _resultMessage);
    }
}
