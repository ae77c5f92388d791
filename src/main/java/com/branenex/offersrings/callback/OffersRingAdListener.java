/*
 * Receives either the loaded offer ads or the failure that ended a load.
 */
package com.branenex.offersrings.callback;

import com.branenex.offersrings.entity.OffersRingAd;

import java.util.List;

public interface OffersRingAdListener {
    void onAdsLoaded(List<OffersRingAd> ads);
    void onError(Throwable ex);
}
