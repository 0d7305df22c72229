/*
 * Mutable holder for the application, identifiers, key and server URL handed over at setup; all
 * string fields start as empty strings.
 */
package com.priderex.caesar.sdk;

import android.app.Application;

public class InitParams {

    private Application application;
    private String appId = "";
    private String appKey = "";
    private String secretId = "";
    private String serverUrl = "";

    public Application getApplication() {
        return application;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Null is ignored, so the field keeps its earlier value, the empty string at first, and the
     * getter never returns null.
     */
    public void setAppId(String appId) {
        if(appId!=null){
            this.appId = appId;
        }
    }

    public void setAppKey(String appKey) {
        if(appKey !=null){
            this.appKey = appKey;
        }
    }

    public void setSecretId(String secretId) {
        if(secretId !=null){
            this.secretId = secretId;
        }
    }

    /**
     * Unlike the other string setters, null is stored as given, so getServerUrl can return null.
     */
    public void setServerUrl(String serverUrl){
        this.serverUrl = serverUrl;
    }
    public String getServerUrl(){
        return serverUrl;
    }
}
