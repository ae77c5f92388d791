/*
 * Fetches offers for one placement and routes them either to a native-ad listener or into an
 * app-wall dialog. Both paths read the device id, build a fetchOffers call from the request's
 * category and count, log the resolved URL and enqueue the call; OffersApi.create delivers the
 * callbacks on the main thread. Successful bodies pass through parseAds, which strips HTML from
 * titles and descriptions in place before handing the list on. The convenience overloads fill in a
 * default request (count "20", no category) or a LoggingAdListener.
 */
package com.branenex.offersrings.main;

import android.content.Context;
import android.text.Html;

import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallDialog;
import com.branenex.offersrings.appwall.AppWallInitListener;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;
import com.branenex.offersrings.log.Logger;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Wraps the Retrofit API. Results arrive asynchronously, and an unsuccessful HTTP status reaches
 * the listener's onError as an HttpException.
 */
class OffersRingAdLoader {

    /**
     * Created once in the constructor and reused for every call from this loader.
     */
    private OffersApi api;

    private String placementId;

    public OffersRingAdLoader(String placementId){
        this.placementId = placementId;
        createApi();
    }

    /**
     * Rewrites the ad objects in place and returns the same list; for example, a title "<b>Save
     * &amp; Win</b>" becomes "Save & Win". Null titles and descriptions stay null.
     */
    private List<OffersRingAd> parseAds(OffersResponse res){
        List<OffersRingAd> ads = res.getAds();

        for (OffersRingAd ad : ads){
            if (ad.getTitle() != null)
                ad.setTitle(Html.fromHtml(ad.getTitle()).toString());

            if (ad.getDescription() != null)
                ad.setDescription(Html.fromHtml(ad.getDescription()).toString());
        }
        return ads;
    }

    private void createApi(){
        api = OffersApi.create();
    }

    public void loadNativeAds(Context context){
        loadNativeAds(context, new OffersRingAdRequest.Builder().build());
    }

    /**
     * Uses the listener the dialog already holds, so results go to whoever created the dialog.
     */
    public void loadAppWall(Context context, final AppWallDialog appWallDialog){
        fetchAppWall(context, appWallDialog, appWallDialog.getListener());
    }

    public void loadNativeAds(Context context, OffersRingAdListener listener){
        loadNativeAds(context, new OffersRingAdRequest.Builder().build(), listener);
    }

    public void loadNativeAds(Context context, OffersRingAdRequest request){
        loadNativeAds(context, request, new LoggingAdListener());
    }

    /**
     * Count and category come from the dialog's own request, not from an OffersRingAdRequest. On
     * success the parsed ads go to the dialog along with the listener, which is handed to setAds
     * rather than called here.
     */
    public void fetchAppWall(Context context, final AppWallDialog appWallDialog, final AppWallInitListener listener) {
        String uuid = DeviceIdProvider.getDeviceId(context);
        AppWallAdsRequest request = appWallDialog.getRequest();

        Call<OffersResponse> call = api.fetchOffers(uuid, placementId, request.getCategory(), request.getNumberOfAds());
        // call.request() only builds the HTTP request for logging; nothing is sent until enqueue.
        Logger.debug("AppWall offer url: " + call.request().url().toString());
        call.enqueue(new Callback<OffersResponse>() {
            @Override
            public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
                if (response.isSuccessful()) {
                    OffersResponse offersResponse = response.body();
                    appWallDialog.setAds(parseAds(offersResponse), listener);
                } else {
                    listener.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<OffersResponse> call, Throwable t) {
                listener.onError(t);
            }
        });
    }

    public void loadNativeAds(Context context, OffersRingAdRequest request,
                              final OffersRingAdListener listener){

        String uuid = DeviceIdProvider.getDeviceId(context);

        Call<OffersResponse> call =
                api.fetchOffers(uuid, placementId, request.getCategory(), request.getLimit());
        Logger.debug("Native offer url: " + call.request().url().toString());
        call.enqueue(new Callback<OffersResponse>() {
            @Override
            public void onResponse(Call<OffersResponse> call, Response<OffersResponse> response) {
                if (response.isSuccessful()) {
                    OffersResponse offersResponse = response.body();
                    listener.onAdsLoaded(parseAds(offersResponse));
                } else {
                    listener.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<OffersResponse> call, Throwable t) {
                listener.onError(t);
            }
        });
    }
}
