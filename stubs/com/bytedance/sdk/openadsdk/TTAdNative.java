/*
 * Stand-in for the ad network's SDK, which can't be had here: not the real SDK, only the members
 * the app's ad classes call. See TTAdSdk for how it serves ads.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.function.Consumer;

public class TTAdNative {

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /** Records the request and answers later: no ad, or an ad that plays through (false) or is skipped (true). */
    private static void answer(AdSlot adSlot, Consumer<String> noAd, Consumer<Boolean> served) {
        TTAdSdk.Fill fill = TTAdSdk.fill;
        TTAdSdk.codeIds.add(adSlot.codeId);
        TTAdSdk.later(() -> {
            if (fill == TTAdSdk.Fill.NO_AD) {
                noAd.accept("no ad for " + adSlot.codeId);
            } else {
                served.accept(fill == TTAdSdk.Fill.SKIPPED);
            }
        }, 0);
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        answer(adSlot, message -> listener.onError(TTAdSdk.NO_AD_CODE, message), skipped -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(skipped);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        answer(adSlot, message -> listener.onError(TTAdSdk.NO_AD_CODE, message), skipped -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(skipped);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeOut) {
        answer(adSlot, message -> listener.onSplashLoadFail(new CSJAdError(TTAdSdk.NO_AD_CODE, message)), skipped -> {
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
