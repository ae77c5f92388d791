package com.branenex.offersrings.appwall;

import com.branenex.offersrings.main.OffersRingSdk;

/**
 * What an app wall shows and how it looks. It can only be built through Builder. Colours are
 * colour strings such as "#FF0000" and null when not set; sizes are pixels and -1 when not set.
 */
public class AppWallAdsRequest {

    /**
     * Defaults to the list wall; setAppWallType stores any int without checking it.
     */
    private int appWallType = OffersRingSdk.APP_WALL_TYPE_LIST;

    /**
     * Null leaves the "category" query parameter out of the request.
     */
    private String category;

    /**
     * Kept as a String because it is sent unchanged as the "limit" query parameter.
     */
    private String numberOfAds = "20";

    /**
     * When true the list wall hides its featured first ad, and that ad is listed with the others
     * instead.
     */
    private boolean firstAdHidden = false;

    private String mainColor;
    private String mainTextColor;
    private String backgroundColor;
    private String adTitleColor;
    private String adTextColor;
    private String adBackgroundColor;
    private String buttonBackgroundColor;
    private String buttonBackgroundColorPressed;
    private String buttonTextColor;
    private String buttonTextColorPressed;

    /**
     * -1 means "not set" for all three sizes and anySizeChanged relies on it, so -1 itself can
     * never be requested as a size.
     */
    private int adDividerWidth = -1;
    private int marginWidth = -1;
    private int borderWidth = -1;

    /**
     * Private, so an instance can only come from Builder.
     */
    private AppWallAdsRequest() {
    }

    public int getAppWallType() {
        return appWallType;
    }

    public String getCategory() {
        return category;
    }

    public String getNumberOfAds() {
        return numberOfAds;
    }

    public boolean getFirstAdHidden() {
        return firstAdHidden;
    }

    public String getMainColor() {
        return mainColor;
    }

    public String getMainTextColor() {
        return mainTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getAdTitleColor() {
        return adTitleColor;
    }

    public String getAdTextColor() {
        return adTextColor;
    }

    public String getAdBackgroundColor() {
        return adBackgroundColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public String getButtonBackgroundColorPressed() {
        return buttonBackgroundColorPressed;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public String getButtonTextColorPressed() {
        return buttonTextColorPressed;
    }

    public int getAdDividerWidth() {
        return adDividerWidth;
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * True once any of the ten colours is non-null; the strings are not parsed or checked here.
     */
    public boolean anyColorChanged() {
        return mainColor != null || mainTextColor != null || backgroundColor != null
                || adTitleColor != null || adTextColor != null || adBackgroundColor != null
                || buttonBackgroundColor != null || buttonBackgroundColorPressed != null
                || buttonTextColor != null || buttonTextColorPressed != null;
    }

    /**
     * Compares only against the -1 marker, so a size of 0 counts as a change.
     */
    public boolean anySizeChanged() {
        return adDividerWidth != -1 || marginWidth != -1 || borderWidth != -1;
    }

    /**
     * Works on one instance. build() returns it without copying, so setters called after build()
     * still change a request already handed out, and two build() calls give the same object.
     */
    public static class Builder {

        private final AppWallAdsRequest request = new AppWallAdsRequest();

        public AppWallAdsRequest build() {
            return request;
        }

        public Builder setAppWallType(int appWallType) {
            request.appWallType = appWallType;
            return this;
        }

        public Builder setCategory(String category) {
            request.category = category;
            return this;
        }

        /**
         * Any int is accepted and stored as text, e.g. 5 becomes "5"; zero and negative counts are
         * passed on as they are.
         */
        public Builder setNumberOfAds(int numberOfAds) {
            request.numberOfAds = Integer.toString(numberOfAds);
            return this;
        }

        public Builder setFirstAdHidden(boolean firstAdHidden) {
            request.firstAdHidden = firstAdHidden;
            return this;
        }

        public Builder setMainColor(String mainColor) {
            request.mainColor = mainColor;
            return this;
        }

        public Builder setMainTextColor(String mainTextColor) {
            request.mainTextColor = mainTextColor;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            request.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setAdTitleColor(String adTitleColor) {
            request.adTitleColor = adTitleColor;
            return this;
        }

        public Builder setAdTextColor(String adTextColor) {
            request.adTextColor = adTextColor;
            return this;
        }

        public Builder setAdBackgroundColor(String adBackgroundColor) {
            request.adBackgroundColor = adBackgroundColor;
            return this;
        }

        public Builder setButtonBackgroundColor(String buttonBackgroundColor) {
            request.buttonBackgroundColor = buttonBackgroundColor;
            return this;
        }

        public Builder setButtonBackgroundColorPressed(String buttonBackgroundColorPressed) {
            request.buttonBackgroundColorPressed = buttonBackgroundColorPressed;
            return this;
        }

        public Builder setButtonTextColor(String buttonTextColor) {
            request.buttonTextColor = buttonTextColor;
            return this;
        }

        public Builder setButtonTextColorPressed(String buttonTextColorPressed) {
            request.buttonTextColorPressed = buttonTextColorPressed;
            return this;
        }

        public Builder setAdDividerWidth(int adDividerWidth) {
            request.adDividerWidth = adDividerWidth;
            return this;
        }

        public Builder setMarginWidth(int marginWidth) {
            request.marginWidth = marginWidth;
            return this;
        }

        public Builder setBorderWidth(int borderWidth) {
            request.borderWidth = borderWidth;
            return this;
        }
    }
}
