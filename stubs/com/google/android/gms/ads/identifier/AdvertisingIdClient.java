/*
 * Stand-in for Google Play services' advertising-id client, which only Google's own repository
 * serves. The device's advertising id is the system property "gms.advertising_id" when it is set
 * (empty: the device has none), else one random id for the life of the process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Never throws; Google's rejects calls on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        Info info = new Info(System.getProperty("gms.advertising_id", PROCESS_ID));
        Log.i("AdvertisingIdClient", "advertising id for " + context.getPackageName() + ": " + info.getId());
        return info;
    }

    public static final class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
