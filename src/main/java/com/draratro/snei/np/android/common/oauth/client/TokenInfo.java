package com.draratro.snei.np.android.common.oauth.client;

/**
 * The account behind an access token.
 */
public class TokenInfo {

	public final String accountId;
	public final String accountName;

	public TokenInfo(String accountId, String accountName) {
		this.accountId = accountId;
		this.accountName = accountName;
	}
}
