/*
 * Holds per-process counts of interstitials and more-apps screens shown, kept only in memory, so
 * they start at zero in each new process; callers share the one instance from getInstance.
 */
package com.zenriria.smartriddles;

public class SessionValues {

    private static SessionValues instance = null;
    private int interstitialsShown = 0;
    private int moreAppsShown = 0;

    protected SessionValues() {
        // Exists only to defeat instantiation.
    }

    public static SessionValues getInstance() {
        // The instance is built on the first call and reused afterwards.
        if(instance == null) {
            instance = new SessionValues();
        }
        return instance;
    }

    public int getInterstitialsShown() {
        return interstitialsShown;
    }

    public void setInterstitialsShown(int interstitialsShown) {
        this.interstitialsShown = interstitialsShown;
    }

    public void incrementInterstitialsShown(){
        interstitialsShown++;
    }

    public int getMoreAppsShown() {
        return moreAppsShown;
    }

    public void setMoreAppsShown(int moreAppsShown) {
        this.moreAppsShown = moreAppsShown;
    }

    public void incrementMoreAppsShown(){
        moreAppsShown++;
    }
}
