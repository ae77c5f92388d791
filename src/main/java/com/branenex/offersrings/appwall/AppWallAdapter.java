/*
 * Shows a list of ad offers in a RecyclerView and styles each row from the colors and sizes
 * carried by an AppWallAdsRequest. The request fixes the wall type at construction. That type
 * picks both the row layout in onCreateViewHolder and what the description line shows in
 * onBindViewHolder. Ads arrive through setAds, and a tap on a row's button or image opens the
 * offer through LinkFinderDialog and reports it to the AppWallListener.
 */
package com.branenex.offersrings.appwall;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branenex.android.sdk.R;
import com.branenex.offersrings.log.Logger;
import com.branenex.offersrings.entity.OffersRingAd;
import com.branenex.offersrings.linkfinder.LinkFinderDialog;
import com.branenex.offersrings.main.OffersRingSdk;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Binds ad offers into rows laid out by the request's wall type (list, tile, anything else falls
 * back to list). setAds must be called before items appear, since getItemCount reports zero
 * while ads is null.
 */
public class AppWallAdapter extends RecyclerView.Adapter<AppWallAdapter.AdViewHolder> {

    private Context context;
    private List<OffersRingAd> ads;
    /**
     * Read once from the request in the constructor, so the layout and description mode stay fixed
     * for this adapter's lifetime.
     */
    private int appWallType;
    private AppWallListener listener;
    private AppWallAdsRequest request;

    public AppWallAdapter(Context context, AppWallAdsRequest request, AppWallListener listener) {
        this.context = context;
        this.appWallType = request.getAppWallType();
        this.listener = listener;
        this.request = request;
    }

    /**
     * The viewType argument is not used, so one layout serves every row, picked by the wall type
     * alone.
     */
    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v;
        switch(appWallType){
            case OffersRingSdk.APP_WALL_TYPE_LIST:
                v = mInflater.inflate(R.layout.item_ad_list, parent, false);
                break;
            case OffersRingSdk.APP_WALL_TYPE_TILE:
                v = mInflater.inflate(R.layout.item_ad_tile, parent, false);
                break;
            default:
                v = mInflater.inflate(R.layout.item_ad_list, parent, false);
        }
        return new AdViewHolder(v);
    }

    /**
     * Position indexes ads directly, so the list must already be set. Color strings go through
     * Color.parseColor, which throws IllegalArgumentException for text it cannot read, so the
     * request's colors must be valid color strings such as "#FF0000".
     */
    @Override
    public void onBindViewHolder(AdViewHolder holder, int position) {
        final OffersRingAd ad = ads.get(position);
        holder.title.setText(ad.getTitle());
        if(request.getAdTextColor() != null) {
            String hex = request.getAdTextColor();
            holder.description.setTextColor(Color.parseColor(hex));
        }
        if(request.getAdBackgroundColor() != null) {
            String hex = request.getAdBackgroundColor();
            holder.popup.setBackgroundColor(Color.parseColor(hex));
        }
        final Button button = holder.installButton;
        // Pressed styling needs all four button colors. If any is missing the code falls back to
        // the main color pair below, and if that pair is incomplete too the button keeps the
        // layout's own look.
        if(request.getButtonBackgroundColor() != null && request.getButtonBackgroundColorPressed() != null && request.getButtonTextColor() != null && request.getButtonTextColorPressed() != null) {
            final String backgroundColor = request.getButtonBackgroundColor();
            final String backgroundColorPressed = request.getButtonBackgroundColorPressed();
            final String textColor = request.getButtonTextColor();
            final String textColorPressed = request.getButtonTextColorPressed();
            button.setBackgroundColor(Color.parseColor(backgroundColor));
            button.setTextColor(Color.parseColor(textColor));
            // The listener switches to the pressed colors on ACTION_DOWN and back on ACTION_UP.
            // Returning false leaves the event unconsumed, so the click listener set further down
            // still fires.
            holder.installButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(final View v, final MotionEvent event) {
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
        } else if(request.getMainColor() != null && request.getMainTextColor() != null){
            // Here the same two colors are set on both down and up, so the button does not change
            // its look when pressed.
            final String backgroundColor = request.getMainColor();
            final String textColor = request.getMainTextColor();
            button.setBackgroundColor(Color.parseColor(backgroundColor));
            button.setTextColor(Color.parseColor(textColor));
            holder.installButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        button.setBackgroundColor(Color.parseColor(backgroundColor));
                        button.setTextColor(Color.parseColor(textColor));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        button.setBackgroundColor(Color.parseColor(backgroundColor));
                        button.setTextColor(Color.parseColor(textColor));
                    }
                    return false;
                }
            });
        }
        switch(appWallType){
            case OffersRingSdk.APP_WALL_TYPE_LIST:
                holder.description.setText(ad.getDescription());
                // A set divider width becomes the space under each row, as in the tile mode.
                if(request.getAdDividerWidth() != -1){
                    int width = request.getAdDividerWidth();
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)holder.popup.getLayoutParams();
                    p.setMargins(0, 0, 0, width);
                    holder.popup.setLayoutParams(p);
                }
                break;
            case OffersRingSdk.APP_WALL_TYPE_TILE:
                // random rating between 4.0 and 4.8
                Random rand = new Random();
                // For example, nextDouble() returning 0.5 gives 4.0 + 0.5 * 0.8 = 4.4, shown as
                // "Rating: 4.4". Locale.US keeps the decimal separator a dot whatever the device
                // locale.
                double value = 4.0 + (rand.nextDouble() * (4.8 - 4.0));
                String ratingText = "Rating: " + String.format(Locale.US, "%.1f", value);
                holder.description.setText(ratingText);
                break;
            default:
                holder.description.setText(ad.getDescription());
                break;
        }
        Logger.debug("Adapter: " + ad.getTitle() + "(" + ad.getId() + ") - " + ad.getImageUrl());
        loadImage(ad.getImageUrl(), holder.image);
        String category = ad.getCategory();
        // Matching is on the upper-cased category, so "apps" or "Games" also match. Any other
        // category leaves the button text unchanged.
        switch(category.toUpperCase()){
            case "APPS":
                holder.installButton.setText("Get app");
                break;
            case "GAMES":
                holder.installButton.setText("Play now");
                break;
        }

        // The install button and the image share this listener, so both open the same offer.
        View.OnClickListener adClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the ad's package and the ad itself. onAdOpened is reported only
                // from its onFinished callback, while onAdClicked below is reported as soon as
                // showOffer returns.
                new LinkFinderDialog(context, new LinkFinderDialog.Callback() {
                    @Override
                    public void onFinished() {
                        listener.onAdOpened(ad.getTitle());
                    }
                }).showOffer(ad.getJavaPackage(), ad);

                listener.onAdClicked(ad.getTitle());
            }
        };

        holder.installButton.setOnClickListener(adClickListener);
        holder.image.setOnClickListener(adClickListener);

    }

    public void loadImage(String imageUrl, SimpleDraweeView view) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (imageUrl.startsWith("//")) {
                imageUrl = "https:" + imageUrl;
            }

            view.setImageURI(imageUrl);
        }

    }

    /**
     * Only stores the list reference. Nothing is redrawn until the caller notifies the adapter,
     * for example with notifyDataSetChanged.
     */
    public void setAds(List<OffersRingAd> ads){
        this.ads = ads;
    }

    @Override
    public int getItemCount() {
        return ads != null ? ads.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind reuses them. Each layout
     * needs all five ids, because findViewById returns null for a missing one and the matching
     * field stays null.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView title;
        TextView description;
        Button installButton;
        RelativeLayout popup;

        public AdViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image_ad);
            title = (TextView) itemView.findViewById(R.id.text_ad_title);
            description = (TextView) itemView.findViewById(R.id.text_ad_description);
            installButton = (Button) itemView.findViewById(R.id.button_install_offer);
            popup = (RelativeLayout) itemView.findViewById(R.id.popup_item_ad);
        }
    }
}
