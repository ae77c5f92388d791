package com.gardavan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class MobilyticsChecker {

    static final String METADATA_KEY = "com.mobilytics.API_KEY";

    /**
     * True when the app's manifest declares the Mobilytics key as meta-data.
     */
    static boolean hasMobilyticsMetadata(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all. Only the key's
            // presence is checked, never its value.
            return info.metaData != null && info.metaData.containsKey(METADATA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
