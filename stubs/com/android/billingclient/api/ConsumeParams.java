/*
 * Stand-in for the Play Billing 3.x consume parameters (Google Play is absent here).
 */
package com.android.billingclient.api;

public class ConsumeParams {
	String purchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final ConsumeParams m_params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken) {
			m_params.purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return m_params;
		}
	}
}
