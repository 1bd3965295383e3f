/*
 * A plain mutable record of a new version's name, description and APK download URL.
 */
package com.lormevio.accounting.model;

public class UpdateInfo {
    public String apkUrl;
    public String description;
    public String versionName;
}
