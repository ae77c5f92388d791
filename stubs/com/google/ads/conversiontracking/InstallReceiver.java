/*
 * Stand-in for the install receiver of Google's AdWords conversion-tracking SDK, which no registry
 * serves. It only logs the broadcast it is handed.
 */
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AdWordsInstallReceiver", "received " + intent);
    }
}
