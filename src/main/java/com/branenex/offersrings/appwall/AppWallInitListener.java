package com.branenex.offersrings.appwall;

/**
 * Told when an app wall's ads have loaded, or why they could not be.
 */
public interface AppWallInitListener {
    /**
     * Called when a load or reload has finished and the wall can be shown.
     */
    void onAppWallReady();
    void onError(Throwable ex);
}
