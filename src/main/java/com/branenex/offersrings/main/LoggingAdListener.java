/*
 * Fallback listener for native-ad loads that have no caller listener; it logs each loaded ad's
 * title at debug level and prints any error's stack trace.
 */
package com.branenex.offersrings.main;

import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.log.Logger;

import java.util.List;

class LoggingAdListener implements OffersRingAdListener {

    @Override
    public void onAdsLoaded(List<OffersRingAd> ads) {
        for (OffersRingAd ad : ads)
            Logger.debug("Ad loaded with title: " + ad.getTitle());
    }

    @Override
    public void onError(Throwable ex) {
        ex.printStackTrace();
    }
}
