package com.branenex.offersrings.delivery;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of one impression: the ad, the placement it was shown in and when, in Unix seconds.
 */
public class AdImpression {

    @SerializedName("ad_id")
    private String adId;

    @SerializedName("placement_id")
    private String placementId;

    /**
     * Unix seconds as a decimal string, like the other fields, e.g. "1234" for 1234567 ms.
     */
    @SerializedName("timestamp")
    private String timestamp;

    public AdImpression(String adId, String placementId, String timestamp) {
        this.adId = adId;
        this.placementId = placementId;
        this.timestamp = timestamp;
    }
}
