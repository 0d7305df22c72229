package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.common.PriderexDidController;

/**
 * Hands each ACTION_BATTERY_CHANGED broadcast to the controller as a message with what 0 and a
 * BatteryInfoModel as obj. The controller is its own Handler.Callback, so the message goes to it
 * through a Handler on the main thread, where the controller's own Handler runs too.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private final Handler handler;

    public BatteryReceiver(PriderexDidController controller) {
        this.handler = new Handler(Looper.getMainLooper(), controller);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        BatteryInfoModel model = new BatteryInfoModel();
        model.setLevel(String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)));
        model.setScale(String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)));
        handler.obtainMessage(Constants.MESSAGE_BATTERY_CHANGE, model).sendToTarget();
    }
}
