/*
 * Stand-in for Google Play services' campaign receiver (Analytics), which only Google's own
 * repository serves. It only logs the broadcast it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTracking", "received " + intent + " referrer=" + intent.getStringExtra("referrer"));
    }
}
