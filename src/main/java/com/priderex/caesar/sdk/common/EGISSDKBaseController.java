package com.priderex.caesar.sdk.common;

/**
 * Base of the SDK's request controllers. ObtainListener is how a controller hands a request's
 * outcome back to its caller.
 */
public class EGISSDKBaseController {

    public interface ObtainListener {
        /**
         * @param message        the server's message (for the sync device id: the whole answer as JSON)
         * @param deviceId       the device id shown to the app, or null where the request has none
         * @param isNeedThreaten whether the server asks for threat monitoring
         */
        void obtainSucceed(String message, String deviceId, boolean isNeedThreaten);

        void obtainFailed(int status, String message);
    }
}
