/*
 * Stand-in for the Play Billing 3.x account identifiers of a purchase (Google Play is absent here).
 */
package com.android.billingclient.api;

public class AccountIdentifiers {
	private final String m_accountId;
	private final String m_profileId;

	AccountIdentifiers(String accountId, String profileId) {
		m_accountId = accountId;
		m_profileId = profileId;
	}

	public String getObfuscatedAccountId() {
		return m_accountId;
	}

	public String getObfuscatedProfileId() {
		return m_profileId;
	}
}
