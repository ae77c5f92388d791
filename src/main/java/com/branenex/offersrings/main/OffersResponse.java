/*
 * Gson target for the offers response body, whose "data" array becomes the ad list; the list
 * starts empty, so a missing key yields no ads.
 */
package com.branenex.offersrings.main;

import com.google.gson.annotations.SerializedName;
import com.branenex.offersrings.entity.OffersRingAd;

import java.util.ArrayList;
import java.util.List;

class OffersResponse {

    @SerializedName("data")
    public List<OffersRingAd> ads = new ArrayList<>();

    private OffersResponse() {
    }

    public List<OffersRingAd> getAds() {
        return ads;
    }
}
