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

    /** Records the request and answers later: no ad, or an ad that does what the fill says. */
    private static void answer(AdSlot adSlot, Consumer<String> noAd, Consumer<TTAdSdk.Fill> served) {
        TTAdSdk.Fill fill = TTAdSdk.fill;
        TTAdSdk.codeIds.add(adSlot.codeId);
        TTAdSdk.later(() -> {
            if (fill == TTAdSdk.Fill.NO_AD) {
                noAd.accept("no ad for " + adSlot.codeId);
            } else {
                served.accept(fill);
            }
        }, 0);
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        answer(adSlot, message -> listener.onError(TTAdSdk.NO_AD_CODE, message), fill -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(fill != TTAdSdk.Fill.PLAY_THROUGH);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        answer(adSlot, message -> listener.onError(TTAdSdk.NO_AD_CODE, message), fill -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(fill);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * This stub ignores timeOut, so a splash load never fails for taking too long, unlike the real
     * SDK, where the timeout bounds the load and an ad that misses it is reported as a load
     * failure.
     */
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeOut) {
        answer(adSlot, message -> listener.onSplashLoadFail(new CSJAdError(TTAdSdk.NO_AD_CODE, message)), fill -> {
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
