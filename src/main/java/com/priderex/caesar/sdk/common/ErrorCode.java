package com.priderex.caesar.sdk.common;

/**
 * Status codes that the SDK gives its callers (PriderexDidMessage.getStatus) when a request
 * fails. 0 is success.
 */
public interface ErrorCode {
	public static final int	ERROR_RUNNING			= 101;	// a device id request is already running
	public static final int	ERROR_TAG				= 103;	// the tag is no EnumTag name
	public static final int	ERROR_APPID_APPKEY		= 104;	// app id or app key blank or with a space
	public static final int	ERROR_NO_CONNECTION		= 105;	// no network connection
	public static final int	ERROR_SERVER			= 106;	// server error
	public static final int	ERROR_NETWORK			= 107;	// network or host error, or a malformed URL
	public static final int	ERROR_DATA_FORMAT		= 108;	// answer not readable
	public static final int	ERROR_TIMEOUT			= 109;	// timeout
	public static final int	ERROR_UNKNOWN			= 110;	// any other failure
	public static final int	ERROR_AUTH				= 111;	// app id or signature refused by the server
	public static final int	ERROR_SESSION_ID		= -306;	// session id blank or too long
}
