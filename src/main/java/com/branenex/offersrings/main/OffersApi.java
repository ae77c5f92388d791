package com.branenex.offersrings.main;

import com.branenex.offersrings.delivery.AdImpression;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OffersApi {
    /**
     * Builds GET offers?uuid=..&placement_id=..&category=..&limit=.. and leaves out any parameter
     * whose value is null.
     */
    @GET("offers")
    Call<OffersResponse> fetchOffers(@Query("uuid") String uuid, @Query("placement_id") String placementId, @Query("category") String category, @Query("limit") String limit);

    /**
     * Sends the impressions as a JSON array body; the response content is not typed.
     */
    @POST("impression")
    Call<Object> postImpressions(@Body AdImpression[] impressions);
}
