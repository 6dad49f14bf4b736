package com.draratro.snei.np.android.common.oauth.client;

/**
 * The account behind an access token.
 */
public class AccountInfo {

	public final String accountId;
	public final String accountName;

	public AccountInfo(String accountId, String accountName) {
		this.accountId = accountId;
		this.accountName = accountName;
	}
}
