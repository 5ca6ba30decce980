// A stand-in for the ad SDK's error type, which can't be had here; the stand-in banner never fails.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
}
