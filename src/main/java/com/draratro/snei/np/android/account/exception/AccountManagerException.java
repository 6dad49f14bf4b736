package com.draratro.snei.np.android.account.exception;

/**
 * Checked failure of the NPAM2 account API, carrying its reason code.
 */
public class AccountManagerException extends Exception {

	private final int reasonCode;

	public AccountManagerException(int reasonCode) {
		super("reason=0x" + Integer.toHexString(reasonCode));
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
