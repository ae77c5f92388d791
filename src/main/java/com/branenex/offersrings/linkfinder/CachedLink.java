package com.branenex.offersrings.linkfinder;

import java.io.Serializable;

/**
 * A store link found for an offer, with the time it was found in milliseconds.
 */
public class CachedLink implements Serializable {

    /**
     * Fixed, so files written earlier still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String offerId;
    private String url;
    private long time;

    public CachedLink(String offerId, String url, long time) {
        this.offerId = offerId;
        this.url = url;
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }
}
