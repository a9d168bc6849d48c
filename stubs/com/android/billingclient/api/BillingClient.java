/*
 * Stand-in for the Play Billing 3.x client (Google Play is absent here): it answers from
 * StandInStore. A launched purchase flow answers through the PurchasesUpdatedListener on the main
 * thread, as the purchase screen would once closed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static class Builder {
		private final Context m_context;
		private PurchasesUpdatedListener m_listener;

		private Builder(Context context) {
			m_context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			m_listener = listener;
			return this;
		}

		/**
		 * Does nothing in this stub, while the real Play Billing 3.x builder requires this call
		 * and its build() throws without it.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(m_context, m_listener);
		}
	}

	private final Context m_context;
	private final PurchasesUpdatedListener m_listener;
	private boolean m_ready;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		m_context = context;
		m_listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public boolean isReady() {
		return m_ready;
	}

	/**
	 * Calls the listener synchronously before returning, while the real client reports setup
	 * asynchronously once bound to the service.
	 */
	public void startConnection(BillingClientStateListener listener) {
		m_ready = StandInStore.connectionResponseCode == BillingResponseCode.OK;
		listener.onBillingSetupFinished(new BillingResult(StandInStore.connectionResponseCode, m_ready ? "" : "connection refused"));
	}

	public void endConnection() {
		m_ready = false;
	}

	/**
	 * Answers synchronously and always with OK, leaving out unknown SKUs and those of another
	 * type, while the real client answers asynchronously.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skus) {
			SkuDetails product = StandInStore.catalogue.get(sku);
			if (product != null && product.getType().equals(params.type)) {
				details.add(product);
			}
		}
		listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		try {
			return new Purchase.PurchasesResult(BillingResponseCode.OK, StandInStore.ownedOfType(skuType));
		} catch (JSONException e) {
			return new Purchase.PurchasesResult(BillingResponseCode.ERROR, null);
		}
	}

	public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
		if (!StandInStore.catalogue.containsKey(params.skuDetails.getSku())) {
			return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such product");
		}
		final boolean paid = StandInStore.nextPurchasePaid;
		StandInStore.nextPurchasePaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!paid) {
					m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "purchase not paid"), null);
					return;
				}
				try {
					List<Purchase> bought = new ArrayList<Purchase>();
					bought.add(StandInStore.buy(m_context.getPackageName(), params));
					m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought);
				} catch (JSONException e) {
					m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
				}
			}
		});
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		boolean owned = StandInStore.owned.remove(params.purchaseToken) != null;
		listener.onConsumeResponse(result(owned), params.purchaseToken);
	}

	/**
	 * A purchase is acknowledged once; acknowledging it again is refused.
	 */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		JSONObject purchase = StandInStore.owned.get(params.purchaseToken);
		if (purchase == null) {
			listener.onAcknowledgePurchaseResponse(result(false));
		} else if (purchase.optBoolean("acknowledged")) {
			listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "already acknowledged"));
		} else {
			try {
				purchase.put("acknowledged", true);
				listener.onAcknowledgePurchaseResponse(result(true));
			} catch (JSONException e) {
				listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()));
			}
		}
	}

	private static BillingResult result(boolean owned) {
		return owned ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
	}
}
