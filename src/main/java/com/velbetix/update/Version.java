package com.velbetix.update;

/**
 * The newest app version as the update server describes it.
 */
public class Version {
    private String versionCode;
    private String versionName;
    private String updateMessage;
    private String buildUrl;
    private boolean forceUpdate;

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
