// A stand-in for the ad SDK, which can't be had here: it keeps no key and reaches no network.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void init(Context context, String apiKey) {
    }
}
