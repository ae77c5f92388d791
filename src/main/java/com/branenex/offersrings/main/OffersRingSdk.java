/*
 * Public entry point that hands ad loading, app-wall display and impression reporting to one
 * OffersRingAdLoader, up to two AppWallDialog instances and one DeliveryClient. The loader and
 * delivery client are made in the constructor and shared, so native ads and both app walls report
 * through the same tracker. The two app-wall slots work independently: each load call replaces its
 * dialog, and the change-mode, reload and show methods act on whatever dialog is in the slot at
 * the time. The device id and rotation setting are held here so that every new dialog gets the
 * same values.
 */
package com.branenex.offersrings.main;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.branenex.offersrings.appwall.AppWallAdsRequest;
import com.branenex.offersrings.appwall.AppWallDialog;
import com.branenex.offersrings.appwall.AppWallInitListener;
import com.branenex.offersrings.appwall.AppWallListener;
import com.branenex.offersrings.callback.OffersRingAdListener;
import com.branenex.offersrings.delivery.DeliveryClient;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.entity.OffersRingAdRequest;
import com.branenex.offersrings.linkfinder.LinkFinderDialog;
import com.branenex.offersrings.log.Logger;

import java.util.Collections;
import java.util.List;

public class OffersRingSdk {

    /**
     * Mode values passed through the change...ImpressionTrackingMode methods to the dialog or the
     * delivery client.
     */
    public static final int IMPRESSIONS_AUTO = 1;

    public static final int IMPRESSIONS_MANUAL = 2;

    public static final int IMPRESSIONS_NONE = 3;

    public static final int APP_WALL_TYPE_LIST = 0;

    public static final int APP_WALL_TYPE_TILE = 1;

    private OffersRingAdLoader adsLoader;

    private AppWallDialog appWall;

    private AppWallDialog secondAppWall;

    private DeliveryClient impressionTracker;

    private String placementId;

    private String uuid;

    private boolean forceRotation = false;

    public OffersRingSdk(String placementId, Context context){
        // Fresco is used for image loading; initialize it only once.
        if (!Fresco.hasBeenInitialized())
            Fresco.initialize(context);

        this.placementId = placementId;
        adsLoader = new OffersRingAdLoader(placementId);
        impressionTracker = new DeliveryClient();
    }

    /**
     * Unix time in whole seconds as a decimal string; 12345678 ms gives "12345".
     */
    private String currentTimestamp(){
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /**
     * Reads the device id on first use and caches it, so later calls reuse that value whatever
     * context they pass.
     */
    private String getUuid(Context context){
        if (uuid == null)
            uuid = DeviceIdProvider.getDeviceId(context);
        return uuid;
    }

    /**
     * Requires loadAppWall to have run first, because appWall is null until then; the same holds
     * for the second wall below.
     */
    public void changeAppWallImpressionTrackingMode(int mode){
        appWall.setTrackingMode(mode);
    }

    public void changeNativeAdsImpressionTrackingMode(int mode){
        impressionTracker.setTrackingMode(mode);
    }

    public void changeSecondAppWallImpressionTrackingMode(int mode){
        secondAppWall.setTrackingMode(mode);
    }

    /**
     * Replaces any earlier first wall. The new dialog is then fetched through reloadAppWall, which
     * uses the listener given here.
     */
    public void loadAppWall(Context context, AppWallAdsRequest request, AppWallListener listener){
        appWall = new AppWallDialog(context, request, listener, impressionTracker, getUuid(context),
                placementId);
        appWall.setOrientationEnabled(forceRotation);
        reloadAppWall(context);
    }

    /**
     * Builds the dialog without a request argument and starts the same loader call that
     * reloadAppWall makes.
     */
    public void loadAppWall(Context context, AppWallListener listener){
        appWall = new AppWallDialog(context, listener, impressionTracker, getUuid(context),
                placementId);
        appWall.setOrientationEnabled(forceRotation);
        adsLoader.loadAppWall(context, appWall);
    }

    public void loadNativeAds(Context context) {
        adsLoader.loadNativeAds(context);
    }

    public void loadNativeAds(Context context, OffersRingAdListener listener) {
        adsLoader.loadNativeAds(context, listener);
    }

    public void loadNativeAds(Context context, OffersRingAdRequest request){
        adsLoader.loadNativeAds(context, request);
    }

    public void loadNativeAds(Context context, OffersRingAdRequest request,
                              OffersRingAdListener listener){
        adsLoader.loadNativeAds(context, request, listener);
    }

    public void loadSecondAppWall(Context context, AppWallAdsRequest request, AppWallListener listener){
        secondAppWall = new AppWallDialog(context, request, listener, impressionTracker, getUuid(context),
                placementId);
        secondAppWall.setOrientationEnabled(forceRotation);
        reloadSecondAppWall(context);
    }

    public void loadSecondAppWall(Context context, AppWallListener listener){
        secondAppWall = new AppWallDialog(context, listener, impressionTracker, getUuid(context),
                placementId);
        secondAppWall.setOrientationEnabled(forceRotation);
        adsLoader.loadAppWall(context, secondAppWall);
    }

    /**
     * Opens a LinkFinderDialog with the ad's androidPackage value; its finish callback only logs.
     */
    public void loadUrl(Context context, OffersRingAd ad){
        new LinkFinderDialog(context, new LinkFinderDialog.Callback() {
            @Override
            public void onFinished() {
                Logger.debug("Ad opened");
            }
        }).showOffer(ad.getJavaPackage(), ad);
    }

    /**
     * Same as above, but also passes a button resource id to the dialog.
     */
    public void loadUrl(Context context, OffersRingAd ad, int customButtonResId){
        new LinkFinderDialog(context, new LinkFinderDialog.Callback() {
            @Override
            public void onFinished() {
                Logger.debug("Ad opened");
            }
        }, customButtonResId)
                .showOffer(ad.getJavaPackage(), ad);
    }

    public void reloadAppWall(Context context){
        adsLoader.loadAppWall(context, appWall);
    }

    /**
     * Goes through fetchAppWall, so the given listener, not the one inside the dialog, receives
     * the result or error.
     */
    public void reloadAppWall(Context context, AppWallInitListener listener){
        adsLoader.fetchAppWall(context, appWall,listener);
    }

    public void reloadSecondAppWall(Context context){
        adsLoader.loadAppWall(context, secondAppWall);
    }

    public void reloadSecondAppWall(Context context, AppWallInitListener listener){
        adsLoader.fetchAppWall(context, secondAppWall, listener);
    }

    /**
     * Sends a single id with the current seconds timestamp straight to the tracker; the list form
     * instead hands the whole ads to reportAds.
     */
    public void reportImpression(Context context, OffersRingAd ad){
        impressionTracker.trackImpressions(Collections.singletonList(ad.getId()), placementId,
                        currentTimestamp());
    }

    public void reportImpression(Context context, List<OffersRingAd> ads){
        impressionTracker.reportAds(ads, placementId);
    }

    /**
     * Stored for dialogs created later and applied at once to any wall already loaded.
     */
    public void setForceRotation(boolean forceRotation){
        this.forceRotation = forceRotation;

        if (appWall != null)
            appWall.setOrientationEnabled(forceRotation);
        if (secondAppWall != null)
            secondAppWall.setOrientationEnabled(forceRotation);
    }

    public void setLoggingEnabled(boolean loggingEnabled){
        Logger.setEnabled(loggingEnabled);
    }

    /**
     * Returns false when no wall has been loaded; otherwise returns whatever the dialog's show
     * reports.
     */
    public boolean showAppWall(){
        return appWall != null && appWall.show();
    }

    public boolean showSecondAppWall(){
        return secondAppWall != null && secondAppWall.show();
    }
}
