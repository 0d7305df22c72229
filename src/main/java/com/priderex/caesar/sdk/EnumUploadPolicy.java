/*
 * Upload policies, each tied to an integer code that value() exposes and getEnumName turns back
 * into a constant.
 */
package com.priderex.caesar.sdk;

public enum EnumUploadPolicy {
    STAT_POLICY_DEFAULT(0),
    STAT_POLICY_REALTIME(1),
    STAT_POLICY_BATCH(2);
    private int value = 0;

    EnumUploadPolicy(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }


    /**
     * Scans values() in order; a code with no constant, such as 3, gives null rather than an
     * exception.
     */
    public static EnumUploadPolicy getEnumName(int value) {
        for (EnumUploadPolicy enumPolicy : EnumUploadPolicy.values()) {
            if (enumPolicy.value() == value) {
                return enumPolicy;
            }
        }
        return null;
    }
}
