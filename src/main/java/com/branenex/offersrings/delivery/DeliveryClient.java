package com.branenex.offersrings.delivery;

import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.log.Logger;
import com.branenex.offersrings.main.OffersApi;
import com.branenex.offersrings.main.OffersRingSdk;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends impressions to the offers API. In tracking mode IMPRESSIONS_NONE nothing is sent.
 */
public class DeliveryClient {

    private final OffersApi api = OffersApi.create();

    /**
     * Impressions are sent unless the mode is IMPRESSIONS_NONE. The mode is read on each call, so
     * a change applies to the next report.
     */
    private int trackingMode = OffersRingSdk.IMPRESSIONS_AUTO;

    public void setTrackingMode(int mode) {
        trackingMode = mode;
    }

    /**
     * Posts one impression per ad id, all with the same placement and timestamp, in one request.
     */
    public void trackImpressions(List<String> adIds, String placementId, String timestamp) {
        // Checked before the body is built, so an empty list or tracking switched off never makes
        // a request.
        if (trackingMode == OffersRingSdk.IMPRESSIONS_NONE || adIds.isEmpty())
            return;

        AdImpression[] impressions = new AdImpression[adIds.size()];
        for (int i = 0; i < impressions.length; i++)
            impressions[i] = new AdImpression(adIds.get(i), placementId, timestamp);

        // Asynchronous and sent once: the outcome, even a non-2xx code, is only logged, and a
        // failed post is not retried.
        api.postImpressions(impressions).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                Logger.debug("Impressions sent: " + response.code());
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Logger.debug("Impressions not sent: " + t);
            }
        });
    }

    /**
     * Reports the given ads as seen now, the time in Unix seconds.
     */
    public void reportAds(List<OffersRingAd> ads, String placementId) {
        List<String> adIds = new ArrayList<>();
        for (OffersRingAd ad : ads)
            adIds.add(ad.getId());
        // Milliseconds to whole seconds, e.g. 1234567 ms gives "1234".
        trackImpressions(adIds, placementId, Long.toString(System.currentTimeMillis() / 1000L));
    }
}
