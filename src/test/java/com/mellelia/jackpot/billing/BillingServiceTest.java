/*
 * Tests BillingService against StandInStore's billing client, covering setup, inventory queries,
 * the purchase flow, consume and acknowledge, owned-purchase queries and dispose. Every outcome
 * goes through the listener into results, either as a label with its response code or as a JSON
 * string, and most checks read the last entry. setUp seeds one in-app product and two
 * subscriptions and then runs startSetup, so results always begins with "setupSucceeded". A
 * purchase result only arrives once the main looper is idled. It is paid only when payNextPurchase
 * was called first; otherwise it fails with code 1.
 */
package com.mellelia.jackpot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.mellelia.lovelive.allstars.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * The same singleton serves every test; tearDown disposes it and setUp's startSetup connects
     * it again.
     */
    private final BillingService billing = BillingService.INSTANCE;
    private final List<String> results = new ArrayList<>();
    /**
     * The setup, consume and acknowledge failure handlers record only the code, so those
     * assertions match the code alone; the others also append the message.
     */
    private final BillingListener listener = new BillingListener() {
        public void setupSucceeded() { results.add("setupSucceeded"); }
        public void setupFailed(int code, String error) { results.add("setupFailed " + code); }
        public void queryInventorySucceeded(String json) { results.add(json); }
        public void queryInventoryFailed(int code, String error) { results.add("queryInventoryFailed " + code + " " + error); }
        public void purchaseSucceeded() { results.add("purchaseSucceeded"); }
        public void purchaseSucceeded(String json) { results.add(json); }
        public void purchaseFailed(int code, String error) { results.add("purchaseFailed " + code + " " + error); }
        public void consumeSucceeded(String json) { results.add(json); }
        public void consumeFailed(int code, String error) { results.add("consumeFailed " + code); }
        public void acknowledgeSucceeded(String json) { results.add(json); }
        public void acknowledgeFailed(int code, String error) { results.add("acknowledgeFailed " + code); }
        public void queryPurchasesSucceeded(String json) { results.add(json); }
        public void queryPurchasesFailed(int code, String error) { results.add("queryPurchasesFailed " + code + " " + error); }
    };

    @Before
    public void setUp() throws Exception {
        // Cleared first so each test sees exactly these three products. The micros convert to
        // whole units in product(), e.g. 1_200_000_000 gives "¥1200".
        StandInStore.clear();
        StandInStore.addProduct(product("gem_100", "inapp", 1_200_000_000L));
        StandInStore.addProduct(product("vip_month", "subs", 980_000_000L));
        StandInStore.addProduct(product("vip_year", "subs", 9_800_000_000L));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fills results[0], which is why the later checks index from 1.
        billing.startSetup(listener);
    }

    @After
    public void tearDown() {
        // Runs any main-looper work still queued, such as a purchase result, before disposing.
        idle();
        billing.dispose();
    }

    @Test
    public void setupReportsTheConnectionResult() {
        assertEquals(List.of("setupSucceeded"), results);
        // SERVICE_UNAVAILABLE is response code 2 in the billing library, hence "setupFailed 2".
        StandInStore.setConnectionResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        billing.startSetup(listener);
        assertEquals("setupFailed 2", results.get(1));
    }

    @Test
    public void inventoryReportsEveryProductAskedForAndNeedsSkus() throws Exception {
        // The in-app and subscription detail lists are merged under "Skus". A TreeSet is used
        // because their order is not asserted.
        billing.queryInventory(new String[] {"gem_100"}, new String[] {"vip_month"});
        Set<String> skus = new TreeSet<>();
        JSONArray details = new JSONObject(results.get(1)).getJSONArray("Skus");
        for (int i = 0; i < details.length(); i++) {
            skus.add(details.getJSONObject(i).getString("productId") + " " + details.getJSONObject(i).getLong("price_amount_micros"));
        }
        assertEquals(Set.of("gem_100 1200000000", "vip_month 980000000"), skus);

        // A null in-app list with an empty subscription list fails with code 100.
        billing.queryInventory(null, new String[0]);
        assertEquals("queryInventoryFailed 100 skus is not Exist.", results.get(2));
    }

    @Test
    public void purchaseIsUnpaidUntilPaidAndOneFlowAtATime() throws Exception {
        billing.queryInventory(new String[] {"gem_100"}, new String[] {"vip_month", "vip_year"});
        billing.purchase("gem_100", "account-1", "profile-1");
        // A second purchase while the first flow is open fails at once with code 100. The first
        // flow ends with code 1 only after idle, because nothing was paid.
        billing.purchase("gem_100", "account-1", "profile-1");
        assertEquals("purchaseFailed 100 Purchase processing now.", last());
        idle();
        assertTrue(last().startsWith("purchaseFailed 1 "));

        JSONObject bought = buy("gem_100", "account-1", "profile-1");
        assertEquals("account-1", bought.getString("accountId"));
        assertEquals("profile-1", bought.getString("profileId"));
        assertEquals("inapp", bought.getString("itemType"));

        // A SKU never returned by queryInventory fails immediately, without starting a flow.
        billing.purchase("gem_999", null, null);
        assertEquals("purchaseFailed 100 Did not get the SkuDetail.", last());

        // Buys the monthly subscription, then pays for and runs the prorated switch to the yearly
        // one. Afterwards only vip_year is owned.
        buy("vip_month", "account-1", null);
        StandInStore.payNextPurchase();
        billing.purchaseWithTimeProration("vip_year", "account-1", null, "vip_month");
        idle();
        assertEquals("subs", new JSONObject(last()).getString("itemType"));
        billing.queryPurchases(BillingClient.SkuType.SUBS);
        JSONArray subs = new JSONObject(last()).getJSONArray("Purchases");
        assertEquals(1, subs.length());
        assertEquals("vip_year", subs.getJSONObject(0).getString("productId"));
        // With vip_month no longer owned, the deferred switch from it fails at once.
        billing.purchaseWithDeferred("vip_year", "account-1", null, "vip_month");
        assertEquals("purchaseFailed 100 Did not get the PurchaseToken.", last());
    }

    @Test
    public void pausingWithAnOpenFlowCancelsIt() {
        billing.queryInventory(new String[] {"gem_100"}, null);
        // Returns false with no open flow. With one open it returns true and reports that flow as
        // failed with code 102.
        assertFalse(billing.ensureFinishPausedPurchase());
        billing.purchase("gem_100", null, null);
        assertTrue(billing.ensureFinishPausedPurchase());
        assertEquals("purchaseFailed 102 Purchase canceled by app pausing.", last());
    }

    @Test
    public void consumeAndAcknowledgeReportTheirProduct() throws Exception {
        billing.queryInventory(new String[] {"gem_100"}, new String[] {"vip_month"});
        String gemToken = buy("gem_100", null, null).getString("purchaseToken");
        // The consume result carries the token as "purchase_token". Consuming the same token again
        // gives code 8, ITEM_NOT_OWNED in the billing library.
        billing.consume("gem_100", gemToken);
        assertEquals(gemToken, new JSONObject(last()).getString("purchase_token"));
        billing.consume("gem_100", gemToken);
        assertEquals("consumeFailed 8", last());

        String vipToken = buy("vip_month", null, null).getString("purchaseToken");
        // Acknowledging the same subscription twice succeeds both times.
        billing.acknowledge("vip_month", vipToken);
        assertEquals("vip_month", new JSONObject(last()).getString("productId"));
        billing.acknowledge("vip_month", vipToken);
        assertEquals("vip_month", new JSONObject(last()).getString("productId"));

        String otherGemToken = buy("gem_100", null, null).getString("purchaseToken");
        // Only the second call's outcome is checked: code 5, DEVELOPER_ERROR in the billing
        // library.
        billing.acknowledge("gem_100", otherGemToken);
        billing.acknowledge("gem_100", otherGemToken);
        assertEquals("acknowledgeFailed 5", last());
    }

    @Test
    public void queryPurchasesReportsOwnedItemsWithDetailsAndDisposeEndsEverything() throws Exception {
        // Details for gem_100 and vip_month come from separate inventory queries. Both still
        // appear in queryPurchases' "Skus" (vip_month at index 1), so the details gathered by
        // earlier queries are kept.
        billing.queryInventory(new String[] {"gem_100"}, null);
        buy("gem_100", null, null);
        StandInStore.payNextPurchase();
        billing.queryInventory(null, new String[] {"vip_month"});
        billing.purchase("vip_month", null, null);
        idle();
        billing.queryInventory(new String[] {"gem_100"}, null);

        billing.queryPurchases();
        JSONObject all = new JSONObject(last());
        assertEquals("gem_100", all.getJSONArray("Purchases").getJSONObject(0).getString("productId"));
        assertEquals("vip_month", all.getJSONArray("Skus").getJSONObject(1).getString("productId"));
        billing.queryPurchases(BillingClient.SkuType.INAPP);
        assertEquals(1, new JSONObject(last()).getJSONArray("Skus").length());

        // After dispose, every call below fails at once with code 100, and tearDown's own dispose
        // runs on an already disposed service.
        billing.dispose();
        billing.queryPurchases();
        assertEquals("queryPurchasesFailed 100 BillingService Unavailable.", last());
        billing.purchase("gem_100", null, null);
        assertEquals("purchaseFailed 100 BillingService Unavailable.", last());
        billing.queryInventory(new String[] {"gem_100"}, null);
        assertEquals("queryInventoryFailed 100 BillingService Unavailable.", last());
    }

    /**
     * Pays first and idles afterwards, so the last result is the successful purchase JSON.
     */
    private JSONObject buy(String sku, String account, String profile) throws Exception {
        StandInStore.payNextPurchase();
        billing.purchase(sku, account, profile);
        idle();
        return new JSONObject(last());
    }

    private String last() {
        return results.get(results.size() - 1);
    }

    /**
     * The price text keeps only whole units, e.g. 980_000_000 micros gives "¥980".
     */
    private static SkuDetails product(String sku, String type, long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("price", "¥" + micros / 1_000_000)
                .put("price_amount_micros", micros).put("price_currency_code", "JPY").put("title", sku).put("description", sku).toString());
    }

    /**
     * Runs every task queued on the main looper; billing callbacks and purchase results are
     * delivered here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
