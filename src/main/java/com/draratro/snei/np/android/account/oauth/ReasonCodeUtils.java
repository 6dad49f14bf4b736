/*
 * Sorts reason codes into categories. Each CATEGORY_ constant is one of the deprecated masks in
 * ReasonCode, and both methods get a code's category from ReasonCodeMapper.clearLowBits. A code is
 * in a category only when that derived value exactly equals one of these masks.
 */
package com.draratro.snei.np.android.account.oauth;

import com.draratro.snei.np.android.account.bits.ReasonCodeMapper;

public class ReasonCodeUtils {
	
	public static final int CATEGORY_UPDATE_CHECK = ReasonCode.VERSION_MASK;
	public static final int CATEGORY_USER_OPERATION = ReasonCode.USER_MASK;
	public static final int CATEGORY_BROWSER = ReasonCode.BROWSER_MASK;
	public static final int CATEGORY_STORAGE = ReasonCode.STORAGE_MASK;
	public static final int CATEGORY_SECURITY = ReasonCode.SEC_MASK;
	public static final int CATEGORY_VERSA_NETWORK = ReasonCode.VERSA_NW_MASK;
	public static final int CATEGORY_VERSA_PROTOCOL = ReasonCode.VERSA_PR_MASK;
	public static final int CATEGORY_VERSA_SERVER = ReasonCode.VERSA_SV_MASK;
	public static final int CATEGORY_ACCOUNT = ReasonCode.ACC_MASK;
	public static final int CATEGORY_AUTHGW_PROTOCOL = ReasonCode.AGW_PR_MASK;
	public static final int CATEGORY_AUTHGW_NETWORK = ReasonCode.AGW_NW_MASK;
	public static final int CATEGORY_AUTHGW_SERVER = ReasonCode.AGW_SV_MASK;
	public static final int CATEGORY_GENERAL = ReasonCode.GENERAL_MASK;
	
	public static int getCategory(int reasonCode) {
		return ReasonCodeMapper.clearLowBits(reasonCode);
	}
	
	/**
	 * Returns true as soon as the derived category equals any candidate. With no candidates (an
	 * empty varargs array) the loop never runs and the result is false.
	 */
	public static boolean isCategory(int reasonCode, int... categories) {
		int category = ReasonCodeMapper.clearLowBits(reasonCode);
		for (int candidate : categories) {
			if (category == candidate) {
				return true;
			}
		}
		return false;
	}
}
