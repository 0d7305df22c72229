package com.priderex.caesar.sdk;

/**
 * The app's callback for device id and text filter requests.
 */
public interface PriderexDidCallback {
    void actionSucceed(PriderexDidMessage message);

    void actionFailed(PriderexDidMessage message);
}
