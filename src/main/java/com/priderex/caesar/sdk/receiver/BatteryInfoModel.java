package com.priderex.caesar.sdk.receiver;

/**
 * The battery facts of the last ACTION_BATTERY_CHANGED broadcast: the raw level and the scale it
 * counts up to, both as text.
 */
public class BatteryInfoModel {
    private String level;
    private String scale;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }
}
