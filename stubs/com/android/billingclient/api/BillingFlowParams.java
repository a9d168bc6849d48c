/*
 * Stand-in for the Play Billing 3.x purchase flow parameters (Google Play is absent here).
 */
package com.android.billingclient.api;

public class BillingFlowParams {
	SkuDetails skuDetails;
	String accountId;
	String profileId;
	String oldSkuPurchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams m_params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			m_params.skuDetails = skuDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String accountId) {
			m_params.accountId = accountId;
			return this;
		}

		public Builder setObfuscatedProfileId(String profileId) {
			m_params.profileId = profileId;
			return this;
		}

		public Builder setOldSku(String oldSku, String purchaseToken) {
			m_params.oldSkuPurchaseToken = purchaseToken;
			return this;
		}

		/**
		 * The stand-in store replaces the old subscription at once, whatever the mode.
		 */
		public Builder setReplaceSkusProrationMode(int prorationMode) {
			return this;
		}

		public BillingFlowParams build() {
			return m_params;
		}
	}
}
