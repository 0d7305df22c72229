package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priderex.caesar.sdk.common.Constants;

import java.util.Locale;

public class CommonUtil {

    /**
     * The manifest meta-data entry (in the application element) that names the app's channel.
     */
    public static final String CHANNEL_META_DATA = "PRIDEREX_CHANNEL";

    /**
     * The app's channel from its manifest meta-data, or "" when it gives none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null && metaData.get(CHANNEL_META_DATA) != null) {
                return String.valueOf(metaData.get(CHANNEL_META_DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The notice for a detection type (Constants.TYPE_*), in Chinese when the device language is
     * Chinese and in English otherwise.
     */
    public static String getHintByLanguage(Context context, int type) {
        Locale locale = context.getResources().getConfiguration().locale;
        boolean chinese = locale != null && "zh".equals(locale.getLanguage());
        switch (type) {
            case Constants.TYPE_PROXY:
                return chinese ? Constants.MESSAGE_PROXY : Constants.MESSAGE_PROXY_EN;
            case Constants.TYPE_HIJACK:
                return chinese ? Constants.MESSAGE_HIJACK : Constants.MESSAGE_HIJACK_EN;
            case Constants.TYPE_REPACKAGE:
                return chinese ? Constants.MESSAGE_REPACKAGE : Constants.MESSAGE_REPACKAGE_EN;
            default:
                return chinese ? Constants.MESSAGE_OTHER : Constants.MESSAGE_OTHER_EN;
        }
    }
}
