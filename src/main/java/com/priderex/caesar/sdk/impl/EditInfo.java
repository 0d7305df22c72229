/*
 * Mutable record of four public fields, each starting at zero or false.
 */
package com.priderex.caesar.sdk.impl;

public class EditInfo {
    public long allTime = 0;
    public long startTime = 0L;
    public boolean hasFocus = false;
    public int len = 0;
}
