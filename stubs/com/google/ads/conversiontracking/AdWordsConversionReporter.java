/*
 * Stand-in for Google's AdWords conversion-tracking SDK, which no registry serves. It only logs
 * the conversion it is given; no report leaves the device.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        // Logs only; the real SDK sends the report.
        Log.i("AdWordsConversion", "conversion id=" + conversionId + " label=" + label
                + " value=" + value + " repeatable=" + isRepeatable);
    }
}
