// A stand-in for the ad SDK's banner, which can't be had here: a fetch reaches no network and
// always reports onFetched, and displayAd draws nothing.
package com.flurry.android.ads;

import android.content.Context;
import android.view.ViewGroup;

public class FlurryAdBanner {

    private FlurryAdBannerListener listener;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpaceName) {
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        if (listener != null) {
            listener.onFetched(this);
        }
    }

    public void displayAd() {
    }

    public void destroy() {
    }
}
