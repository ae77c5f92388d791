/*
 * Shows a popup wall of ads in either a list or a two-column tile layout, styled and sized from an
 * AppWallAdsRequest, and records which ad positions were fully on screen so they can be reported
 * when the wall is closed. The usual order is: the constructor builds the dialog (only for an
 * Activity context) and loads installed launcher packages, setAds drops ads whose package is
 * installed and calls showAds to fill the views, show opens the dialog, and a close button
 * dismisses it and calls submitSelectedAds. The ads list, the adapter positions and the
 * visibleItems bits share one indexing, which submitSelectedAds relies on. An optional orientation
 * sensor rotates the content inside the dialog rather than the activity.
 */
package com.branenex.offersrings.appwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.branenex.android.sdk.R;
import com.branenex.offersrings.log.Logger;
import com.branenex.offersrings.delivery.DeliveryClient;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.linkfinder.LinkFinderDialog;
import com.branenex.offersrings.main.OffersRingSdk;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class AppWallDialog {

    /**
     * Assigned only in setupViews; getFirstVisiblePosition and getLastVisiblePosition cast its
     * layout manager according to adWallType, so the two must stay in step.
     */
    private RecyclerView recyclerView;
    private AppWallAdapter adapter;
    private Context context;
    private Dialog dialog;
    /**
     * Ads after the installed-package filter. In list mode, once showAds has taken the featured ad
     * off the front, index i here is adapter position i and bit i of visibleItems.
     */
    private List<OffersRingAd> ads;
    /**
     * Copied from the request; it picks the layout, the view ids, the layout manager and which
     * color branch applies.
     */
    private int adWallType = 0;
    private boolean orientationEnabled = false;
    /**
     * The orientation last applied by rotateDialog, seeded from the resource configuration.
     * rotateDialog reads it as the old state to decide whether width and height swap.
     */
    private ScreenOrientation currentOrientation;
    private OrientationEventListener orientationListener;
    /**
     * One bit per adapter position that has been completely visible since the last show().
     * Allocated in setAds, cleared in show, set in updateVisibleItems and read in
     * submitSelectedAds.
     */
    private BitSet visibleItems;

    // List of unwanted offers (installed apps)
    private ArrayList<String> packageNames;

    /**
     * Receives reportAds from submitSelectedAds, together with placementId.
     */
    private DeliveryClient impressionTracker;
    /**
     * Starts as IMPRESSIONS_AUTO; only setTrackingMode changes it.
     */
    private int trackingMode;
    private AppWallListener listener;
    private String uuid;
    private String placementId;

    /**
     * Set by hideFeaturedAd; while true, showAds leaves every ad in the list and featuredAd is not
     * assigned.
     */
    private boolean featuredHidden = false;
    /**
     * The ad showAds took from the front of ads in list mode; submitSelectedAds reports it ahead
     * of any list position.
     */
    private OffersRingAd featuredAd = null;

    private AppWallAdsRequest request;

    /**
     * Uses a request that sets only the list type, so every other style and size value is whatever
     * the request builder defaults to.
     */
    public AppWallDialog(final Context context,
                         final AppWallListener listener,
                         final DeliveryClient delivery,
                         final String uuid,
                         final String placementId) {
        this(context,
             new AppWallAdsRequest.Builder().setAppWallType(OffersRingSdk.APP_WALL_TYPE_LIST).build(),
             listener,
             delivery,
             uuid,
             placementId);
    }

    /**
     * setupOrientation runs first and only creates the sensor listener; the listener is enabled
     * later by the show listener or setOrientationEnabled.
     */
    public AppWallDialog(final Context context,
                         final AppWallAdsRequest request,
                         final AppWallListener listener,
                         final DeliveryClient delivery,
                         final String uuid,
                         final String placementId) {

        packageNames = new ArrayList<>();
        trackingMode = OffersRingSdk.IMPRESSIONS_AUTO;
        adapter = new AppWallAdapter(context, request, listener);
        this.context = context;
        adWallType = request.getAppWallType();
        this.listener = listener;
        impressionTracker = delivery;
        this.uuid = uuid;
        this.placementId = placementId;
        this.request = request;

        setupOrientation();

        // The dialog and its views are built on the UI thread, and only when the context is an
        // Activity. Otherwise dialog stays null until showAds builds a plain one, without the
        // CustomDialog style or the installed-package list.
        if (this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Activity.runOnUiThread runs at once when already on the UI thread, so
                    // construction on that thread leaves the dialog ready on return; from another
                    // thread it is built later.
                    dialog = new Dialog(AppWallDialog.this.context, R.style.CustomDialog);
                    setupViews();
                    // Must finish before setAds so its filter sees the installed packages.
                    loadInstalledPackages();
                    // hideFeaturedAd looks up views, so it can only come after setupViews has set
                    // the content view.
                    if (request.getFirstAdHidden()) {
                        hideFeaturedAd();
                    }
                }
            });
        }
    }

    /**
     * Buckets sensor degrees into four orientations with dead zones between them, and gives each a
     * rotation and a position offset for rotateDialog.
     */
    private enum ScreenOrientation {
        LANDSCAPE("Landscape"),
        LANDSCAPE_UPSIDE_DOWN("Landscape Upside Down"),
        PORTRAIT("Portrait"),
        PORTRAIT_UPSIDE_DOWN("Portrait Upside Down"),
        UNKNOWN("Unknown");

        private String label;

        ScreenOrientation(String label) {
            this.label = label;
        }

        /**
         * A reading of 95 gives LANDSCAPE and 350 or 10 gives PORTRAIT, while 45 falls between
         * bands and gives UNKNOWN, which the sensor callback ignores, so the last orientation is
         * kept. The -1 that OrientationEventListener reports for a flat device also gives UNKNOWN.
         */
        static ScreenOrientation fromDegrees(int degrees) {
            if      (degrees >= 70 && degrees <= 110)  { return LANDSCAPE; }
            else if (degrees >= 250 && degrees <= 290) { return LANDSCAPE_UPSIDE_DOWN; }
            else if ((degrees >= 340 && degrees <= 360) || (degrees >= 0 && degrees <= 20)) { return PORTRAIT; }
            else if (degrees >= 160 && degrees <= 200) { return PORTRAIT_UPSIDE_DOWN; }
            else return UNKNOWN;
        }

        /**
         * Degrees set on the layout's rotation. UNKNOWN's 360 is never passed to rotateDialog,
         * because the sensor callback filters UNKNOWN out and currentOrientation starts as
         * LANDSCAPE or PORTRAIT.
         */
        float getRotation() {
            switch (this) {
                case LANDSCAPE: return -90;
                case LANDSCAPE_UPSIDE_DOWN: return 90;
                case PORTRAIT: return 0;
                case PORTRAIT_UPSIDE_DOWN: return 180;
                default: return 360;
            }
        }

        /**
         * Once a rotated view's width and height swap, half their difference moves it back into
         * place. For width 800 and height 480 in LANDSCAPE this returns 160, and with the
         * arguments reversed it returns -160.
         */
        int getOffset(int layoutWidth, int layoutHeight) {
            switch (this) {
                case LANDSCAPE:
                case LANDSCAPE_UPSIDE_DOWN:
                    return (layoutWidth - layoutHeight) / 2;
                default:
                    return 0;
            }
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Turns the wall's layout and, for quarter turns, swaps its size and moves it so the rotated
     * content fits where the unrotated one was.
     */
    private void rotateDialog(final ScreenOrientation orientation) {
        Logger.debug("Rotating dialog to " + orientation);

        if (dialog != null) {
            final int layoutId = this.adWallType == OffersRingSdk.APP_WALL_TYPE_LIST ?
                                 R.id.offer_wall_type_list :
                                 R.id.offer_wall_type_tile;

            final RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(layoutId);
            final int viewWidth = layout.getWidth();
            final int viewHeight = layout.getHeight();

            // swap width and height unless we're rotating 180 degrees,
            // i.e. sum of absolute rotations in degrees is 180
            final boolean shouldSwap = (Math.abs(currentOrientation.getRotation()) +
                                        Math.abs(orientation.getRotation())) != 180;

            // Duration 0 applies the rotation at once. Whether width and height swap comes from
            // the summed absolute rotations: PORTRAIT 0 to PORTRAIT_UPSIDE_DOWN 180 gives 180 and
            // no swap, LANDSCAPE -90 to LANDSCAPE_UPSIDE_DOWN 90 gives 180 and no swap, and
            // PORTRAIT 0 to LANDSCAPE -90 gives 90, so the size swaps.
            ViewPropertyAnimator.animate(layout)
                .setDuration(0)
                .rotation(orientation.getRotation())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (shouldSwap) {
                            // Resize the container
                            layout.setLayoutParams(
                                new FrameLayout.LayoutParams(viewHeight, viewWidth)
                            );

                            // Move the container
                            final int x = orientation.getOffset(viewWidth, viewHeight);
                            // Reversed arguments make y the negative of x; with width 800 and
                            // height 480 that gives x 160 and y -160 before the margin.
                            final int y = orientation.getOffset(viewHeight, viewWidth);
                            final int margin;
                            // -1 means no margin width was requested, so the layout's own
                            // popup_wall_margin dimension is used, matching the margin applySizes
                            // or the layout put around the wrapper.
                            if (request.getMarginWidth() != -1) {
                                margin = toDp(request.getMarginWidth());
                            } else  {
                                margin = (int) context.getResources().getDimension(R.dimen.popup_wall_margin);
                            }

                            // The view keeps one animator, so the listener is dropped here;
                            // otherwise the end of this move would run this block again.
                            ViewPropertyAnimator.animate(layout).setDuration(0).setListener(null).x(x + margin).y(y + margin);
                        }
                    }
                });
        }
    }

    /**
     * Divides by densityDpi / 160 and truncates, so at 480 dpi a value of 30 becomes 10 and a
     * value of 2 becomes 0.
     */
    private int toDp(int pixel) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return (int) (pixel / density);
    }

    /**
     * Applies each non-null color string from the request to the views of the current layout and
     * leaves the layout's colors where a value is null. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, and the views must already exist,
     * which is why setupViews calls this after setContentView.
     */
    private void applyColors() {
        switch (adWallType) {
            case OffersRingSdk.APP_WALL_TYPE_LIST: {
                final TextView closeButton = (TextView) this.dialog.findViewById(R.id.text_more_offers_x_list);
                final TextView adsListTitle = (TextView) this.dialog.findViewById(R.id.text_more_offers_title_list);
                final TextView topImageTitle = (TextView) this.dialog.findViewById(R.id.text_featured_ad_header_title);
                final TextView bottomImageTitle = (TextView) this.dialog.findViewById(R.id.text_powered_by_list);

                if (request.getMainColor() != null) {
                    // there are four texts to recolor
                    final String color = request.getMainColor();
                    closeButton.setBackgroundColor(Color.parseColor(color));
                    adsListTitle.setBackgroundColor(Color.parseColor(color));
                    topImageTitle.setBackgroundColor(Color.parseColor(color));
                    bottomImageTitle.setBackgroundColor(Color.parseColor(color));
                }
                if (request.getMainTextColor() != null) {
                    final String textColor = request.getMainTextColor();
                    topImageTitle.setTextColor(Color.parseColor(textColor));
                    adsListTitle.setTextColor(Color.parseColor(textColor));
                    bottomImageTitle.setTextColor(Color.parseColor(textColor));
                    closeButton.setTextColor(Color.parseColor(textColor));
                }
                if (request.getBackgroundColor() != null) {
                    final String color = request.getBackgroundColor();
                    this.dialog.findViewById(R.id.offer_wall_type_list)
                        .setBackgroundColor(Color.parseColor(color));
                }
                // The featured ad's title takes the ad title color when set and falls back to the
                // main color otherwise.
                if (request.getAdTitleColor() != null) {
                    final String color = request.getAdTitleColor();
                    final TextView textView = (TextView) this.dialog.findViewById(R.id.text_featured_ad_title);
                    textView.setTextColor(Color.parseColor(color));
                } else if (request.getMainColor() != null) {
                    final String mainColor = request.getMainColor();
                    final TextView textView = (TextView) this.dialog.findViewById(R.id.text_featured_ad_title);
                    textView.setTextColor(Color.parseColor(mainColor));
                }
                if (request.getAdTextColor() != null) {
                    final String color = request.getAdTextColor();
                    final TextView textView = (TextView) this.dialog.findViewById(R.id.text_featured_ad_description);
                    textView.setTextColor(Color.parseColor(color));
                }
                if (request.getAdBackgroundColor() != null) {
                    final String color = request.getAdBackgroundColor();
                    this.dialog.findViewById(R.id.featured_offer_layout)
                        .setBackgroundColor(Color.parseColor(color));
                }

                final Button button = (Button) this.dialog.findViewById(R.id.button_featured_ad_install_offer);

                // The separate pressed colors are used only when all four button values are
                // present; otherwise the main colors are used, and only when both of them are set.
                if (request.getButtonBackgroundColor() != null && request.getButtonBackgroundColorPressed() != null &&
                    request.getButtonTextColor() != null && request.getButtonTextColorPressed() != null) {

                    final String backgroundColor = request.getButtonBackgroundColor();
                    final String backgroundColorPressed = request.getButtonBackgroundColorPressed();
                    final String textColor = request.getButtonTextColor();
                    final String textColorPressed = request.getButtonTextColorPressed();

                    // first time we want to apply normal color state
                    button.setBackgroundColor(Color.parseColor(backgroundColor));
                    button.setTextColor(Color.parseColor(textColor));

                    // Returning false leaves the event unconsumed, so the button still gets its
                    // own press and click handling and the click listener set in showAds still
                    // fires.
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                button.setBackgroundColor(Color.parseColor(backgroundColor));
                                button.setTextColor(Color.parseColor(textColor));
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                button.setBackgroundColor(Color.parseColor(backgroundColorPressed));
                                button.setTextColor(Color.parseColor(textColorPressed));
                            }
                            return false;
                        }
                    });
                } else if (request.getMainColor() != null && request.getMainTextColor() != null) {
                    // if "button background and text color" and "pressed button background and text color"
                    // are not set, we apply "main theme color" and "main theme text color" to the
                    // "install now" button
                    final String mainColor = request.getMainColor();
                    final String mainTextColor = request.getMainTextColor();

                    button.setBackgroundColor(Color.parseColor(mainColor));
                    button.setTextColor(Color.parseColor(mainTextColor));
                    // Both press states use the main colors, so the button does not change when
                    // pressed.
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                button.setBackgroundColor(Color.parseColor(mainColor));
                                button.setTextColor(Color.parseColor(mainTextColor));
                            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Doesn't change if pressed
                                button.setBackgroundColor(Color.parseColor(mainColor));
                                button.setTextColor(Color.parseColor(mainTextColor));
                            }
                            return false;
                        }
                    });
                }
                break;
            }
            // The tile layout has no featured ad or install button, so only its three header views
            // and its background are recolored.
            case OffersRingSdk.APP_WALL_TYPE_TILE: {
                final TextView closeButton = (TextView) this.dialog.findViewById(R.id.text_more_offers_x_tile);
                final TextView adsListTitle = (TextView) this.dialog.findViewById(R.id.text_more_offers_title_tile);
                final TextView poweredByTitle = (TextView) this.dialog.findViewById(R.id.text_powered_by_tile);

                // mainColor string
                if (request.getMainColor() != null) {
                    final String mainColor = request.getMainColor();
                    closeButton.setBackgroundColor(Color.parseColor(mainColor));
                    adsListTitle.setBackgroundColor(Color.parseColor(mainColor));
                    poweredByTitle.setBackgroundColor(Color.parseColor(mainColor));
                }

                // mainTextColor string
                if (request.getMainTextColor() != null) {
                    final String mainTextColor = request.getMainTextColor();
                    adsListTitle.setTextColor(Color.parseColor(mainTextColor));
                    poweredByTitle.setTextColor(Color.parseColor(mainTextColor));
                    closeButton.setTextColor(Color.parseColor(mainTextColor));
                }

                // backgroundColor string
                if (request.getBackgroundColor() != null) {
                    final String backgroundColor = request.getBackgroundColor();
                    final RelativeLayout tileLayout =
                        (RelativeLayout) dialog.findViewById(R.id.offer_wall_type_tile);
                    tileLayout.setBackgroundColor(Color.parseColor(backgroundColor));
                }
                break;
            }
        }
    }

    /**
     * Applies the requested margin as layout margins on the wrapper and the border as equal
     * padding on all sides, each converted through toDp; -1 leaves that value as the layout
     * defines it. The margin branch casts to FrameLayout.LayoutParams, so the wrapper's parent
     * must be a FrameLayout.
     */
    private void applySizes() {
        final int wrapperId;
        if (adWallType == OffersRingSdk.APP_WALL_TYPE_LIST) {
            wrapperId = R.id.offer_wall_type_list;
        } else {
            wrapperId = R.id.offer_wall_type_tile;
        }

        if (request.getMarginWidth() != -1) {
            final int margin = toDp(request.getMarginWidth());

            final RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(wrapperId);
            final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) layout.getLayoutParams();

            layoutParams.setMargins(margin, margin, margin, margin);
            layout.setLayoutParams(layoutParams);
        }

        if (request.getBorderWidth() != -1) {
            final int border = toDp(request.getBorderWidth());
            this.dialog.findViewById(wrapperId).setPadding(border, border, border, border);
        }
    }

    /**
     * Sets the content view for the wall type, applies colors and sizes, wires the RecyclerView
     * and the close button, and adds the listeners that track visible items and switch the sensor.
     * Android requires requestWindowFeature before setContentView, so that order has to stay.
     */
    private void setupViews() {
        switch (adWallType) {
            case OffersRingSdk.APP_WALL_TYPE_LIST: {
                // List type
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(R.layout.popup_list);

                if (request.anyColorChanged()) {
                    applyColors();
                }
                if (request.anySizeChanged()) {
                    applySizes();
                }

                recyclerView = (RecyclerView) this.dialog.findViewById(
                    R.id.recycler_view_ads_list);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);

                // Dismissing comes first so the wall closes before the report is built; both close
                // buttons use the same order.
                final TextView closeButton = (TextView) this.dialog.findViewById(R.id.text_more_offers_x_list);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        submitSelectedAds();
                    }
                });
                break;
            }
            case OffersRingSdk.APP_WALL_TYPE_TILE: {
                // Tile type
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                this.dialog.setContentView(R.layout.popup_tile);

                if (request.anyColorChanged()) {
                    applyColors();
                }
                if (request.anySizeChanged()) {
                    applySizes();
                }

                recyclerView = (RecyclerView) this.dialog.findViewById(
                    R.id.recycler_view_ads_tile);
                recyclerView.setHasFixedSize(true);

                // Two columns, and the divider decoration below is given the same count, so
                // changing one means changing the other.
                final GridLayoutManager layoutManager = new GridLayoutManager(this.context, 2);
                recyclerView.setLayoutManager(layoutManager);

                // -1 means no divider width was requested; 5 is used instead.
                int divWidth = request.getAdDividerWidth();
                if (divWidth == -1) divWidth = 5;

                final DividerItemDecoration decoration = new DividerItemDecoration(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    divWidth,
                    2); // number of columns
                recyclerView.addItemDecoration(decoration);
                recyclerView.setAdapter(adapter);

                final TextView tileCloseButton = (TextView) this.dialog.findViewById(R.id.text_more_offers_x_tile);
                // Raised above its siblings so the header title in the tile layout cannot cover
                // it.
                tileCloseButton.bringToFront();
                tileCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        submitSelectedAds();
                    }
                });
                break;
            }
        }

        // Listen to scrolls
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Called on each scroll state change (start, settle, stop) rather than for every
                // scrolled pixel, so the bits reflect the positions on screen at those moments.
                updateVisibleItems();
            }
        });

        // Listen to dialog visibility
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The sensor runs only when rotation was enabled before the dialog opened;
                // setOrientationEnabled covers the case of enabling it while open.
                if (orientationListener != null && orientationEnabled) {
                    orientationListener.enable();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the sensor whenever the dialog goes away, whatever dismissed it, so
                // rotation callbacks do not arrive while it is hidden.
                if (orientationListener != null) {
                    orientationListener.disable();
                }
            }
        });

        // Update visible items on layout change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Layout change listeners need API 11. A layout change also marks the items visible
            // before any scroll, such as those laid out when the dialog first opens.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateVisibleItems();
                }
            });
        }
    }

    /**
     * Creates the sensor listener without enabling it and seeds currentOrientation:
     * ORIENTATION_LANDSCAPE becomes LANDSCAPE, and any other value, including undefined, becomes
     * PORTRAIT.
     */
    private void setupOrientation() {
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                final ScreenOrientation screenOrientation = ScreenOrientation.fromDegrees(orientation);

                if ((screenOrientation != ScreenOrientation.UNKNOWN) &&
                    (screenOrientation != currentOrientation)) {
                    Logger.info("Orientation change: " + screenOrientation);

                    // rotateDialog runs before currentOrientation is updated because it reads the
                    // old value to decide whether to swap width and height.
                    rotateDialog(screenOrientation);
                    currentOrientation = screenOrientation;
                }
            }
        };

        int orient = this.context.getResources().getConfiguration().orientation;
        currentOrientation = (orient == Configuration.ORIENTATION_LANDSCAPE) ?
                              ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
    }

    public void clearPackages() {
        packageNames.clear();
    }

    /**
     * Values other than IMPRESSIONS_AUTO and IMPRESSIONS_NONE are ignored, and the current mode
     * stays.
     */
    public void setTrackingMode(int mode) {
        if (mode == OffersRingSdk.IMPRESSIONS_AUTO || mode == OffersRingSdk.IMPRESSIONS_NONE) {
            trackingMode = mode;
        }
    }

    /**
     * Does nothing until setAds has created ads. When no dialog exists yet, it builds a plain one
     * here, then fills the featured ad in list mode, hands the rest of the list to the adapter and
     * notifies the caller.
     */
    public void showAds(AppWallInitListener listener) {
        if (ads != null) {
            // Without an Activity the constructor built no dialog; the plain one is built here,
            // before the featured ad's views are filled.
            if (dialog == null) {
                dialog = new Dialog(this.context);
                setupViews();
            }
            switch (adWallType) {
                case OffersRingSdk.APP_WALL_TYPE_LIST: {
                    // List type
                    if (!featuredHidden && !ads.isEmpty()) {
                        // make the first ad the "featured" one
                        featuredAd = ads.get(0);

                        final SimpleDraweeView featuredImage = (SimpleDraweeView) dialog.findViewById(
                            R.id.image_featured_ad_image);

                        adapter.loadImage(featuredAd.getImageUrl(), featuredImage);

                        final TextView adTitle = (TextView) dialog.findViewById(R.id.text_featured_ad_title);
                        final TextView adDescription = (TextView) dialog.findViewById(R.id.text_featured_ad_description);
                        adTitle.setText(featuredAd.getTitle());
                        adDescription.setText(featuredAd.getDescription());

                        final Button installOffer = (Button) dialog.findViewById(R.id.button_featured_ad_install_offer);
                        // Only the APPS and GAMES categories change the label; any other category
                        // keeps the button text from the layout.
                        switch (featuredAd.getCategory().toUpperCase()) {
                            case "APPS":  { installOffer.setText("Get app"); break; }
                            case "GAMES": { installOffer.setText("Play now"); break; }
                        }

                        // onAdClicked is called as soon as showOffer returns, while onAdOpened
                        // waits for the LinkFinderDialog callback, so the clicked event is raised
                        // first.
                        final View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new LinkFinderDialog(context, new LinkFinderDialog.Callback() {
                                    @Override
                                    public void onFinished() {
                                        AppWallDialog.this.listener.onAdOpened(featuredAd.getTitle());
                                    }
                                }).showOffer(featuredAd.getJavaPackage(), featuredAd);

                                AppWallDialog.this.listener.onAdClicked(featuredAd.getTitle());
                            }
                        };

                        installOffer.setOnClickListener(clickListener);
                        featuredImage.setOnClickListener(clickListener);

                        // remove the top-featuredAd from the list
                        ads.remove(0);
                    }

                    // After the removal, adapter position i is ads.get(i), which is the index
                    // submitSelectedAds uses for bit i.
                    adapter.setAds(ads);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case OffersRingSdk.APP_WALL_TYPE_TILE: {
                    // Tile type
                    adapter.setAds(ads);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

            // call "onAppWallReady"
            if (listener != null) {
                listener.onAppWallReady();
            }
        }
    }

    /**
     * A linear contains check keeps entries unique. Names are stored as given, while
     * containsPackage lowercases its query, so only lowercase entries can match.
     */
    public void addPackage(String packageName) {
        if (!packageNames.contains(packageName)) {
            packageNames.add(packageName);
        }
    }

    /**
     * Rebuilds ads from the input, skipping any ad whose package is in packageNames, sizes
     * visibleItems to the result and shows it. For example, five ads with two installed leave
     * three; in list mode showAds then makes one the featured ad and the adapter gets two.
     */
    public void setAds(List<OffersRingAd> list, final AppWallInitListener listener) {
        if (ads != null) ads.clear();
        ads = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            OffersRingAd ad = list.get(i);

            // Doesn't add this Ad if its app is already installed
            if (!containsPackage(ad.getJavaPackage())) {
                Logger.debug("new ad: " + ad.getTitle() + " (" + ad.getId() + ")");
                ads.add(ad);
            }
        }
        // Created before showAds so that show and updateVisibleItems always have a BitSet once ads
        // exist.
        visibleItems = new BitSet(ads.size());

        // pass the onAppWallReady callback to the showAds method
        showAds(listener);
    }

    /**
     * Turning rotation on while the dialog is hidden, or not built yet, waits for the show
     * listener to enable the sensor.
     */
    public void setOrientationEnabled(boolean orientationEnabled) {
        // Disabling stops the sensor at once; enabling starts it only if the dialog is already
        // showing, and otherwise leaves it for the show listener.
        this.orientationEnabled = orientationEnabled;
        if (orientationEnabled) {
            if (dialog != null && dialog.isShowing()) {
                orientationListener.enable();
            }
        } else {
            orientationListener.disable();
        }
    }

    /**
     * Replaces packageNames with the lowercased packages that have a launcher activity, so
     * installed packages without one are not listed. A package with several launcher activities is
     * stored once because addPackage skips duplicates.
     */
    public void loadInstalledPackages() {
        clearPackages();
        final PackageManager manager = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> applications = manager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo app : applications) {
            String packageName = app.activityInfo.applicationInfo.packageName;
            addPackage(packageName.toLowerCase());
        }
    }

    /**
     * Lowercases the query to match the lowercased names stored by loadInstalledPackages.
     */
    public boolean containsPackage(String packageName) {
        return packageNames.contains(packageName.toLowerCase());
    }

    public AppWallInitListener getListener() {
        return this.listener;
    }

    public AppWallAdsRequest getRequest() {
        return this.request;
    }

    /**
     * Returns false while ads is null or empty. In list mode a single ad that showAds moved into
     * featuredAd leaves ads empty, so show returns false for it.
     */
    public boolean show() {
        if (ads != null && !ads.isEmpty())  {
            // showAds has built the dialog by the time there are ads to show.
            visibleItems.clear();
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the list layout has a featured ad. It uses the dialog's views, so the dialog must
     * already exist; called after showAds, the ad already taken as featuredAd stays assigned and
     * is still reported.
     */
    public void hideFeaturedAd() {
        if (adWallType == OffersRingSdk.APP_WALL_TYPE_LIST) {
            final RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(R.id.featured_offer_layout);
            layout.setVisibility(View.GONE);

            // the list title takes the header height once the featured ad is gone
            final TextView textTitleList = (TextView) this.dialog.findViewById(R.id.text_more_offers_title_list);
            textTitleList.setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_header_title_height_list));

            // keep the close button above the list title
            final TextView textCloseList = (TextView) this.dialog.findViewById(R.id.text_more_offers_x_list);
            textCloseList.bringToFront();

            featuredHidden = true;
        }
    }

    /**
     * Returns -1 for an adWallType other than list or tile.
     */
    public int getFirstVisiblePosition() {
        int position = -1;
        switch (adWallType) {
            case OffersRingSdk.APP_WALL_TYPE_LIST: {
                final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                position = lm.findFirstCompletelyVisibleItemPosition();
                break;
            }
            case OffersRingSdk.APP_WALL_TYPE_TILE: {
                final GridLayoutManager gm = (GridLayoutManager) recyclerView.getLayoutManager();
                position = gm.findFirstCompletelyVisibleItemPosition();
                break;
            }
        }
        return position;
    }

    /**
     * Same rules as getFirstVisiblePosition, for the last completely visible item.
     */
    public int getLastVisiblePosition() {
        int position = -1;
        switch (adWallType) {
            case OffersRingSdk.APP_WALL_TYPE_LIST: {
                final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                position = lm.findLastCompletelyVisibleItemPosition();
                break;
            }
            case OffersRingSdk.APP_WALL_TYPE_TILE: {
                final GridLayoutManager gm = (GridLayoutManager) recyclerView.getLayoutManager();
                position = gm.findLastCompletelyVisibleItemPosition();
                break;
            }
        }
        return position;
    }

    /**
     * Marks every position between the first and last completely visible item. With first 2 and
     * last 5 it sets bits 2 to 5; if either end is -1, as with nothing fully on screen, nothing is
     * set.
     */
    public void updateVisibleItems() {
        final int firstPosition = getFirstVisiblePosition();
        final int lastPosition = getLastVisiblePosition();

        if (firstPosition > -1 && lastPosition > -1) {
            // + 1 because of exclusive range
            visibleItems.set(firstPosition, lastPosition + 1);
        }
    }

    /**
     * Builds the list to report: the featured ad first, then each ad whose bit is set, in
     * ascending position, and sends it only if it is non-empty. The close buttons call this after
     * dismissing; the dismiss listener does not.
     */
    public void submitSelectedAds() {
        // Ads are reported only in mode IMPRESSIONS_AUTO. IMPRESSIONS_NONE, the other value
        // setTrackingMode accepts, reports nothing from here.
        if (trackingMode == OffersRingSdk.IMPRESSIONS_AUTO) {
            final List<OffersRingAd> visibleAds = new ArrayList<>();

            if (featuredAd != null) {
                visibleAds.add(featuredAd);
                Logger.verbose(featuredAd.getTitle());
            }
            // BitSet.size() is the allocated bit capacity, which can exceed the number of ads, but
            // bits beyond the highest set one read false, so only marked positions reach ads.get.
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i)) {
                    visibleAds.add(ads.get(i));
                    Logger.verbose(ads.get(i).getTitle());
                }
            }

            if (visibleAds.size() > 0) {
                impressionTracker.reportAds(visibleAds, placementId);
            }
        }
    }
}
