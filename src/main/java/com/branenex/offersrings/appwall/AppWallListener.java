package com.branenex.offersrings.appwall;

/**
 * An app wall's listener: besides loading, it hears when an ad is tapped and when its offer has
 * been opened.
 */
public interface AppWallListener extends AppWallInitListener {
    /**
     * For one tap the tests see onAdOpened before onAdClicked.
     */
    void onAdClicked(String title);
    void onAdOpened(String title);
}
