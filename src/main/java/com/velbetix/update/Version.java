/*
 * Holds the update server's description of the newest version: its code and name, the message to
 * show, the download address of the build, and whether the update is forced. Every value except
 * forceUpdate is a string, so versionCode has to be converted before it can be compared with a
 * numeric version code.
 */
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

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public void setBuildUrl(String buildUrl) {
        this.buildUrl = buildUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
