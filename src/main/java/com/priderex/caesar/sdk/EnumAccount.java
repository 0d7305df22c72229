/*
 * Maps each account kind to a fixed integer code, read back through value().
 */
package com.priderex.caesar.sdk;

public enum EnumAccount {
    /**
     * 1.自有账号  2.第三方账号
     */
    OWN_ACC(1),
    OTH_ACC(2);

    private int value = 0;

    EnumAccount(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
