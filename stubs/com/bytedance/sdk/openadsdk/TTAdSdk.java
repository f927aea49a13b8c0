/*
 * Stand-in for the ad network's SDK, which can't be had here: not the real SDK, only the members
 * the app's ad classes call. See TTAdSdk for how it serves ads.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TTAdSdk {

    /**
     * What the network does with the next requests: an ad played to the end, one that is skipped,
     * one skipped after its reward was earned, or none.
     */
    public enum Fill { PLAY_THROUGH, SKIPPED, SKIPPED_REWARDED, NO_AD }

    public static Fill fill = Fill.PLAY_THROUGH;

    static final int NO_AD_CODE = 20001;

    /** The code ids asked for, in order, as the network would see them. */
    public static final List<String> codeIds = new ArrayList<>();

    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** The network answers later on the main looper, never inside the call. */
    static void later(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
