package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.priderex.caesar.sdk.common.Constants;
import com.priderex.caesar.sdk.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server response in the Message's "responseStr" data into local policy actions. type
 * selects which check the response belongs to.
 */
public class MonitorHandler implements Handler.Callback {

    private MonitorContext monitorContext;
    private int type = 0;

    private final MonitorCallback monitorCallback;

    public MonitorHandler(MonitorContext monitorContext, int type) {
        this.monitorContext = monitorContext;
        this.type = type;
        this.monitorCallback = callback;
    }

    public MonitorHandler(MonitorContext monitorContext, int type, MonitorCallback callback) {
        this.monitorContext = monitorContext;
        this.type = type;
        this.monitorCallback = callback;
    }

    /**
     * Each call creates a new Handler on the calling thread's Looper, all sharing this callback.
     */
    public Handler getHandler() {
        return new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        MonitorMessage monitorMessage;
        try {
            // A missing key becomes the string "null", which fails to parse and is handled in the
            // JSONException branch.
            JSONObject jsonObject = new JSONObject(String.valueOf(msg.getData().get("responseStr")));
            // Type 7 acts directly on proxy_policy. Code 1000 means success; any other code does
            // nothing.
            if (type == Constants.TYPE_PROXY) {
                if (1000 == jsonObject.getInt("code")) {
                    JSONObject jo = new JSONObject();
                    String policy = new JSONObject(msg.getData().getString("attack_policy")).optString("proxy_policy");
                    jo.put("proxy_policy", policy);
                    actionImpl(monitorContext.getContext(), jo, "proxy_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                }
            } else if (type == Constants.TYPE_ENVI) {
                monitorMessage = new MonitorMessage();
                monitorMessage.status = jsonObject.getInt("code");
                monitorMessage.level = jsonObject.getInt("level");
                monitorMessage.desc = jsonObject.getString("message");
                monitorMessage.policy = jsonObject.optString("environment_policy");
                monitorMessage.policy = "popupNotice";
                if (1000 == jsonObject.getInt("code")) {
                    if (monitorCallback != null) {
                        monitorCallback.actionSucceed(monitorContext.getContext(), monitorMessage);
                    }
                    callback.actionSucceed(monitorContext.getContext(), monitorMessage);
                } else {
                    if (monitorCallback != null) {
                        monitorCallback.actionFailed(monitorContext.getContext(), monitorMessage);
                    }
                    callback.actionFailed(monitorContext.getContext(), monitorMessage);
                }
            } else {

                // For the remaining types only "code" and "message" come from the JSON. Detection
                // flags and attack_policy are read from the Message's own Bundle, and missing ones
                // default to false or null.
                if (1000 == jsonObject.getInt("code")) {
                    MonitorMessage attackMessage = new MonitorMessage();
                    attackMessage.isDebug = msg.getData().getBoolean("isDebug");
                    attackMessage.soHook = msg.getData().getBoolean("soHook");
                    attackMessage.dexHook = msg.getData().getBoolean("dexHook");
                    attackMessage.isHijack = msg.getData().getBoolean("isHijack");
                    attackMessage.rePackage = msg.getData().getBoolean("rePackage");
                    attackMessage.isProxy = msg.getData().getBoolean("isProxy");
                    attackMessage.screenShot = msg.getData().getBoolean("screenShot");
                    attackMessage.isAccelerator = msg.getData().getBoolean("isAccelerator");
                    attackMessage.isDeleteSp = msg.getData().getBoolean("isDeleteSp");
                    attackMessage.policy = msg.getData().getString("attack_policy");
                    if (monitorCallback != null) {
                        monitorCallback.actionSucceed(monitorContext.getContext(), attackMessage);
                    }
                    // The external callback runs before callback_monitor, so it sees the message
                    // before any policy action such as exiting.
                    callback_monitor.actionSucceed(monitorContext.getContext(), attackMessage);

                } else {
                    MonitorMessage failMessage = new MonitorMessage();
                    failMessage.desc = jsonObject.getString("message");
                    if (monitorCallback != null) {
                        monitorCallback.actionFailed(monitorContext.getContext(), failMessage);
                    }
                    callback_monitor.actionFailed(monitorContext.getContext(), failMessage);

                }
            }
        } catch (JSONException e) {
            // Parse failures are reported to both callbacks as a failure with status 0 and level
            // 0.
            monitorMessage = new MonitorMessage();
            monitorMessage.status = 0;
            monitorMessage.desc = "系统异常";
            monitorMessage.level = 0;

            if (monitorCallback != null) {
                monitorCallback.actionFailed(monitorContext.getContext(), monitorMessage);
            }

            callback_monitor.actionFailed(monitorContext.getContext(), monitorMessage);

        }
        // Returning false lets the Handler also run its own handleMessage.
        return false;
    }

    /**
     * Looks up attack_type in jsonPolicy. "popupNotice" does nothing, "notNoticeAndQuit" ends the
     * process at once, and "NoticeAndQuit" shows string as a long toast. Matching is
     * case-sensitive; a missing key leaves policy null, so nothing happens.
     */
    void actionImpl(Context context, JSONObject jsonPolicy, String attack_type, String hint) {
        String policy = null;
        try {
            policy = jsonPolicy.getString(attack_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("popupNotice".equals(policy)) {

        } else if ("notNoticeAndQuit".equals(policy)) {
            System.exit(0);
        } else if ("NoticeAndQuit".equals(policy)) {
            Toast.makeText(context, hint, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Parses attack_policy as a JSON object and applies the sub-policy only for the flag that
     * matches this handler's type. Types without a branch do nothing.
     */
    private MonitorCallback callback_monitor = new MonitorCallback() {

        @Override
        public void actionSucceed(Context context, MonitorMessage monitorMessage) {
            try {
                // If the policy is not valid JSON, every action is skipped and the error is only
                // logged.
                JSONObject jsonObject = new JSONObject(monitorMessage.policy);
                if (type == Constants.TYPE_HIJACK) {
                    if (monitorMessage.isHijack) {
                        actionImpl(context, jsonObject, "isHijack_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                } else if (type == Constants.TYPE_HOOKDEBUG) {
                    if (monitorMessage.isDebug) {
                        actionImpl(context, jsonObject, "debug_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                    if (monitorMessage.soHook) {
                        actionImpl(context, jsonObject, "soHook_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                    if (monitorMessage.dexHook) {
                        actionImpl(context, jsonObject, "dexHook_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                } else if (type == Constants.TYPE_REPACKAGE) {

                    if (monitorMessage.rePackage) {
                        actionImpl(context, jsonObject, "rePackage_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                } else if (type == Constants.TYPE_SCREEENSHOT) {
                    if (monitorMessage.screenShot) {
                        actionImpl(context, jsonObject, "screenShot_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                } else if (type == Constants.TYPE_ACCELERATORTOOLS) {
                    if (monitorMessage.isAccelerator) {
                        actionImpl(context, jsonObject, "accelerator_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                } else if (type == Constants.TYPE_SHAREDPREFS) {
                    if (monitorMessage.isDeleteSp) {
                        actionImpl(context, jsonObject, "deleteSp_policy", CommonUtil.getHintByLanguage(monitorContext.getContext(), type));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void actionFailed(Context context, MonitorMessage monitorMessage) {
        }

    };

    private MonitorCallback callback = new MonitorCallback() {

        @Override
        public void actionSucceed(Context context, MonitorMessage monitorMessage) {

            if ("popupNotice".equals(monitorMessage.policy)) {
                if (monitorMessage.level > 2) {

                }
            }

        }

        @Override
        public void actionFailed(Context context, MonitorMessage monitorMessage) {
        }
    };

}
