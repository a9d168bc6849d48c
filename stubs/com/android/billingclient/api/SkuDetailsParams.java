/*
 * Stand-in for the Play Billing 3.x product query parameters (Google Play is absent here).
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	List<String> skus;
	String type;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final SkuDetailsParams m_params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skus) {
			m_params.skus = skus;
			return this;
		}

		public Builder setType(String type) {
			m_params.type = type;
			return this;
		}

		public SkuDetailsParams build() {
			return m_params;
		}
	}
}
