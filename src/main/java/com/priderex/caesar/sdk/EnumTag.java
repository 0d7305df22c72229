package com.priderex.caesar.sdk;

/**
 * The business scene that a device id request is made for; sent as its "tag".
 */
public enum EnumTag {
    REGISTER,
    LOGIN,
    PAY,
    OTHERS
}
