/*
 * Serializable notice of an app update: version code and name, APK download URL, and a forced
 * flag.
 */
package com.sytezo.scoreswidget.model;

import java.io.Serializable;

public class UpdateAvailable implements Serializable {

    public int versionCode;
    public String versionName;
    public String apkUrl;
    public boolean forceUpdate;
}
