/*
 * Passes the install-referrer broadcast to several trackers in turn. The AdWords install receiver
 * gets every intent. For the Play Store referrer action only, the click_id and utm_ values parsed
 * from the referrer go to InitLib.sendClick with the postback delay. The intent then goes to the
 * ads helper when its metadata is present, and to the Play services campaign receiver. Each
 * hand-off catches its own exceptions, so one failing tracker does not stop the rest.
 */
package com.gardavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * Uses reflection so this receiver loads without the analytics library; if the class is
     * missing, the error is only logged.
     */
    private void forwardToCampaignReceiver(Context context, Intent intent) {
        try {
            Class<?> c = Class.forName("com.google.android.gms.analytics.CampaignTrackingReceiver");
            Object o = c.newInstance();
            Method m = c.getMethod("onReceive", Context.class, Intent.class);
            m.invoke(o, context, intent);
        } catch (Exception e) {
            Logger logger = new Logger("InstallReferrerReceiver", context);
            logger.logError(e);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger logger = new Logger("InstallReferrerReceiver", context);
        logger.logDebug("onReceive");

        // forward to conversion tracking
        try {
            new InstallReceiver().onReceive(context, intent);
        } catch (Exception e) {
            logger.logError(e);
        }

        if (intent != null && "com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
            try {
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null) {
                    logger.logDebug("Referrer: " + referrer);
                    // The whole referrer is URL-decoded before it is split on &, so an encoded &
                    // inside a value also splits the string.
                    String[] params = URLDecoder.decode(referrer, "UTF-8").split("&");
                    Map<String, String> param = new HashMap<>();
                    for (String p : params) {
                        if (p.contains("=")) {
                            if (p.startsWith("click_id") || p.startsWith("utm_")) {
                                // Splits at the first =, so click_id=ab=c maps click_id to ab=c.
                                // Keys are kept only when they start with click_id or utm_.
                                param.put(p.substring(0, p.indexOf("=")), p.substring(p.indexOf("=") + 1));
                            }
                        }
                    }
                    // send click
                    InitLib.getInstance(context.getApplicationContext()).sendClick(param, true);
                } else {
                    logger.logDebug("Referrer is null.");
                }
            } catch (Exception e) {
                logger.logError(e);
            }
            // pass to mobilytics
            if (MobilyticsChecker.hasMobilyticsMetadata(context)) {
                try {
                    MobilyticsHelper.forwardReceiver(context, intent);
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
            // pass to campaign tracking (play services)
            forwardToCampaignReceiver(context, intent);
        }
    }
}
