package com.draratro.snei.np.android.account.oauth;

import com.bralelio.appimage.R;

/**
 * Reason codes are passed around as plain ints. Each hex-valued *_MASK constant has its lower 16
 * bits zero, and the codes listed under it share its upper 16 bits. For example, VERSION_TIMEOUT
 * 0x800A0006 has group 0x800A0000 and detail 0x0006. The top bit is always set, so every value is
 * a negative, nonzero int: 0x800A0081 reads as -2146828159.
 */
public class ReasonCode {
	/**
	 * These are compile-time constants, so callers embed the value when they are compiled.
	 * Changing a value means recompiling every class that uses it.
	 */
	@Deprecated
	public static final int VERSION_MASK				= 0x800A0000;
	
	/**
	 * There is an error in update status (update check result).
	 */
	public static final int VERSION_TERMINATED			= 0x800A0081;
	
	/**
	 * Application needs to be updated.
	 */
	public static final int VERSION_UPDATE_REQUIRED		= 0x800A0080;
	
	
	/**
	 * Indicates internal error.
	 */
	public static final int VERSION_INTERNAL			= 0x800A0001;
	
	/**
	 * Indicates invalid parameter.
	 */
	public static final int VERSION_INVALID_PARAMETER	= 0x800A0002;
	
	/**
	 * Connecting to the URL failed.
	 */
	public static final int VERSION_CANNOT_CONNECT_URL	= 0x800A0003;
	
	/**
	 * Reading XML failed.
	 */
	public static final int VERSION_CANNOT_READ_XML		= 0x800A0004;
	
	/**
	 * XML format is invalid.
	 */
	public static final int VERSION_INVALID_XML			= 0x800A0005;
	
	/**
	 * HTTP response is NOK.
	 */
	public static final int VERSION_HTTP_RESPONSE_NOT_OK= 0x800A0007;
	
	/**
	 * Connecting to the URL has timed out.
	 */
	public static final int VERSION_TIMEOUT				= 0x800A0006;
	
	
	/**
	 * Indicates user's operation error.
	 */
	@Deprecated
	public static final int USER_MASK		= 0x800F0000;
	/**
	 * User's operation is canceled; e.g. an activity or a dialog is canceled.
	 */
	public static final int USER_CANCELED			= 0x800F0001;
	
	/**
	 * Indicates error thrown from Versa Server.
	 */
	@Deprecated
	public static final int VERSA_SV_MASK		= 0x80030000;
	/**
	 * Declaration order carries no meaning; only the value identifies a code. For example,
	 * VERSA_SV_BAD_REQUEST 0x80030001 is declared after 0x80030005.
	 */
	public static final int VERSA_SV_SERVICE_END		= 0x80030000;
	public static final int VERSA_SV_UNKNOWN			= 0x80030002;
	public static final int VERSA_SV_UNKNOWN_RESOURCE	= 0x80030005;
	public static final int VERSA_SV_NO_DATA_FOUND		= 0x80030004;
	public static final int VERSA_SV_BAD_REQUEST		= 0x80030001;
	public static final int VERSA_SV_INACTIVE_ACCOUNT	= 0x8003001B;
	public static final int VERSA_SV_SUSPENDED_ACCOUNT	= 0x8003001C;
	public static final int VERSA_SV_SUSPENDED_DEVICE	= 0x8003001D;
	public static final int VERSA_SV_INVALID_LOGIN		= 0x80030014;
	public static final int VERSA_SV_MANDATORY_PARAM_MISSING		= 0x80031002;
	public static final int VERSA_SV_INVALID_DEVICE_ID		= 0x80030054;
	public static final int VERSA_SV_UNDER_AGE_ACCOUNT		= 0x80030053;
	public static final int VERSA_SV_INVALID_COUNTRY		= 0x80030047;
	public static final int VERSA_SV_WRONG_TOSUA_PRESENTED		= 0x80030040;
	public static final int	VERSA_SV_PASSWORD_EXPIRED		= 0x80030064;
	public static final int	VERSA_SV_REACCEPTANCE_PRESENTED		= 0x80030067;
	public static final int	VERSA_SV_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB		= 0x80031042;
	public static final int	VERSA_SV_FAILED_AGE_REQUIREMENT				= 0x80030032;
	public static final int VERSA_SV_EMAIL_VERIFICATION_PRESENTED = 0x80030033;
	public static final int VERSA_SV_INVALID_REQUEST			   = 0x80031036;
	public static final int VERSA_SV_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2		   = 0x8003107E;

	public static final int VERSA_SV_METHOD_NOT_ALLOWED			   = 0x8003104F;
	public static final int VERSA_SV_BACKEND_ERROR			   = 0x80031071;
	public static final int VERSA_SV_RESOURCE_NOT_IMPLEMENTED			   = 0x80031078;
	public static final int VERSA_SV_PARAM_EXPIRED			   = 0x80031072;

	public static final int VERSA_SV_ACCOUNT_NOT_FOUND			   = 0x80031004;
	public static final int VERSA_SV_DEVICE_NOT_FOUND			   = 0x80031005;
	public static final int VERSA_SV_INVALID_SERVICE_ENTITY			   = 0x80031007;
	public static final int VERSA_SV_INVALID_CREDENTIALS			   = 0x80031006;
	public static final int VERSA_SV_PARAM_X_DUPRICATED			   = 0x80030FFF;
	public static final int VERSA_SV_MALFORMED			   = 0x80031003;

	public static final int VERSA_SV_INVALID_TOKEN			   = 0x80031001;
	public static final int VERSA_SV_INVALID_REFRESH_TOKEN			   = 0x8003103F;
	public static final int VERSA_SV_MAX_DEVICE_EXCEEDED			   = 0x80031008;
	public static final int VERSA_SV_MAX_ACCOUNT_EXCEEDED			   = 0x80031009;

	public static final int VERSA_SV_TOKEN_INVALID			   = 0x8003104C;
	public static final int VERSA_SV_TOKEN_EXPIRED			   = 0x8003104B;
	public static final int VERSA_SV_TOKEN_NOT_FOUND			   = 0x8003103B;
	public static final int VERSA_SV_INVALID_CLIENT			   = 0x8003104D;

	public static final int VERSA_SV_REDIRECT_URI_MISMATCH			   = 0x8003104E;
	public static final int VERSA_SV_ACCONT_BANNED			   = 0x8003104F;
	public static final int VERSA_SV_CLIENT_ALREADY_EXISTS			   = 0x80031043;

	public static final int VERSA_SV_CLIENT_NOT_FOUND			   = 0x80031041;
	public static final int VERSA_SV_ACCESS_DENIED			   = 0x8003104A;
	public static final int VERSA_SV_UNAUTHORIZED_CLIENT			   = 0x80031037;

	public static final int VERSA_SV_UNSUPPORTED_GRANT_TYPE			   = 0x80031038;
	public static final int VERSA_SV_INVALID_SCOPE			   = 0x80031039;
	public static final int VERSA_SV_CLIENT_NOT_FOUND_2			   = 0x80031044;
	public static final int VERSA_SV_SCOPE_NOT_FOUND			   = 0x80031046;

	public static final int VERSA_SV_USER_IS_NOT_AUTHENTICATED			   = 0x80031045;

	public static final int VERSA_SV_NO_DETAILS_AVAILABLE			   = 0x80031040;
	public static final int VERSA_SV_INSUFFICIENT_SCOPE			   = 0x80031012;

	public static final int VERSA_SV_RES_ID_COULD_NOT_BE_FOUND			   = 0x80031033;
	public static final int VERSA_SV_PARAM_NOT_SUPPORTED			   = 0x80031034;
	public static final int VERSA_SV_QUERY_NOT_ALLOWED_FOR_POST			   = 0x80031022;
	public static final int VERSA_SV_MALFORMED_BODY			   = 0x80031024;
	public static final int VERSA_SV_MISSING_MANDATORY_ACCOUNT_ATTRIBS			   = 0x80031027;	

	
	/**
	 * Indicates a success or failure in authorization
	 * with Web-based Application.
	 */
	@Deprecated
	public static final int BROWSER_MASK					= 0x800B0000;
	public static final int BROWSER_NOT_FOUND				= 0x800B0001;
	
	/**
	 * Indicates failure in accessing data storage (SharedPreferences).
	 */
	@Deprecated
	public static final int STORAGE_MASK					= 0x800C0000;
	public static final int STORAGE_PREF_COMMIT_FAILED		= 0x800C0001;
	
	/**
	 * Indicates a security error.
	 */
	@Deprecated
	public static final int SEC_MASK						= 0x800E0000;
	public static final int SEC_NO_SUCH_ALGORITHM			= 0x800E0001;
	/**
	 * Detail 0x00FF is this group's catch-all, kept apart from the specific details that start at
	 * 0x0001.
	 */
	public static final int SEC_UNKNOWN						= 0x800E00FF;
	
	/**
	 * Indicates exception in Internet connections.
	 */
	@Deprecated
	public static final int VERSA_NW_MASK					= 0x80010000;
	/**
	 * Details 0x0001 to 0x0005 cover connection failures, 0x0010 authentication and 0x0020 to
	 * 0x0024 TLS failures. 0x00FF is the catch-all.
	 */
	public static final int VERSA_NW_CONNECT				= 0x80010004;
	public static final int VERSA_NW_NO_HTTP_RESPONSE		= 0x80010001;
	public static final int VERSA_NW_CONNECTION_TIMEOUT	= 0x80010002;
	public static final int VERSA_NW_CONNECTION_POOL_TIMEOUT= 0x80010003;
	public static final int VERSA_NW_NO_ROUTE_TO_HOST		= 0x80010005;
	public static final int VERSA_NW_SSL					= 0x80010020;
	public static final int VERSA_NW_SSL_HANDSHAKE			= 0x80010021;
	public static final int VERSA_NW_SSL_KEY				= 0x80010022;
	public static final int VERSA_NW_SSL_PROTOCOL			= 0x80010024;
	public static final int VERSA_NW_PEER_UNVERIFIED			= 0x80010023;
	public static final int VERSA_NW_AUTHENTICATION			= 0x80010010;	
	public static final int VERSA_NW_UNKNOWN				= 0x800100FF;
	
	
	/**
	 * Indicates the account is not registered.
	 */
	public static final int ACC_NOT_REGISTERED				= 0x80100001;
	/**
	 * Indicates an account signs in is different from the account
	 * already signed in.
	 */
	public static final int ACC_DIFFERENT					= 0x80100002;
	/**
	 * Indicates account error.
	 */
	@Deprecated
	public static final int ACC_MASK						= 0x80100000;
	/**
	 * Indicates error thrown from AuthGW Server.
	 */
	@Deprecated
	public static final int AGW_SV_MASK						= 0x80060000;
	
	/**
	 * Indicates error thrown from AuthGW protocol.
	 */
	@Deprecated
	public static final int AGW_PR_MASK						= 0x80050000;
	
	/**
	 * Indicates exception in Internet connections.
	 */
	@Deprecated
	public static final int AGW_NW_MASK						= 0x80040000;
	
	/* General */
	/**
	 * Indicates an error in SDK general field.
	 */
	@Deprecated
	public static final int GENERAL_MASK					= -R.string.abc_action_bar_home_description;
	
	/**
	 * An Activity required in a method is not set.
	 */
	public static final int GENERAL_ACTIVITY_NOT_SPECIFIED		= 0x80F00004;
	
	/* VersaWebApp */
	/**
	 * Indicates an error thrown during VERSA protocol.
	 */
	@Deprecated
	public static final int VERSA_PR_MASK = 0x80020000;
	/**
	 * Failures in reading VERSA responses, kept apart from the server-reported codes in the 0x8003
	 * group.
	 */
	public static final int VERSA_PR_INVALID_RESPONSE = 0x80020001;
	public static final int VERSA_PR_INVALID_REDIRECT_RESPONSE = 0x80020003;
	public static final int VERSA_PR_INVALID_DATA = 0x80020002;
	
	/**
	 * Holds only constants; an instance carries no state.
	 */
	public ReasonCode () {}
}
