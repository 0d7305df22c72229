package com.priderex.caesar.sdk.common;

/**
 * Base of Constants for the SDK's error codes. The codes that the SDK gives its callers are the
 * literals at the places that give them, so nothing is declared here.
 */
public interface ErrorCode {
}
