package com.branenex.offersrings.main;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent to the offers API as "uuid": the device's ANDROID_ID.
 */
class DeviceIdProvider {

    static String getDeviceId(Context context) {
        // Null when the setting is absent; the value is not cached.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
