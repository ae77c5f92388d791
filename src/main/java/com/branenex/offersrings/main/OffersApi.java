package com.branenex.offersrings.main;

import android.os.Handler;
import android.os.Looper;

import com.branenex.offersrings.delivery.AdImpression;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OffersApi {
    /**
     * The API's base URL, read in this one place; the system property "offersrings.api.url"
     * points it at another server. Results are delivered on the main thread, where the app wall
     * builds its views.
     */
    static OffersApi create() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("offersrings.api.url", "https://api.trafficposse.com/api/v1.2/"))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OffersApi.class);
    }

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
