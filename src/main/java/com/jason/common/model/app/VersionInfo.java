/*
 * Plain serializable holder for one app release offered by the update server: its name, code,
 * description, size and download URL, all kept as text. All fields start null and are filled
 * through the setters.
 */
package com.jason.common.model.app;

import java.io.Serializable;

/**
 * An app version offered by the update server.
 */
public class VersionInfo implements Serializable {
    private String versionName;
    /**
     * Kept as text, so two codes must be parsed before they can be compared numerically.
     */
    private String versionCode;
    private String versionDesc;
    private String versionSize;
    private String downloadUrl;

    public VersionInfo() {
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        this.versionDesc = versionDesc;
    }

    public void setVersionSize(String versionSize) {
        this.versionSize = versionSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
