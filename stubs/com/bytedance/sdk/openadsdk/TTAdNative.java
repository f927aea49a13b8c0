/*
 * Stand-in for the ad network's SDK, which can't be had here: not the real SDK, only the members
 * the app's ad classes call. See TTAdSdk for how it serves ads.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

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

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        TTAdSdk.Fill fill = TTAdSdk.fill;
        TTAdSdk.codeIds.add(adSlot.codeId);
        TTAdSdk.later(() -> {
            if (fill == TTAdSdk.Fill.NO_AD) {
                listener.onError(TTAdSdk.NO_AD_CODE, "no ad for " + adSlot.codeId);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(fill == TTAdSdk.Fill.SKIPPED);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        }, 0);
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        TTAdSdk.Fill fill = TTAdSdk.fill;
        TTAdSdk.codeIds.add(adSlot.codeId);
        TTAdSdk.later(() -> {
            if (fill == TTAdSdk.Fill.NO_AD) {
                listener.onError(TTAdSdk.NO_AD_CODE, "no ad for " + adSlot.codeId);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(fill == TTAdSdk.Fill.SKIPPED);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        }, 0);
    }

    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeOut) {
        TTAdSdk.Fill fill = TTAdSdk.fill;
        TTAdSdk.codeIds.add(adSlot.codeId);
        TTAdSdk.later(() -> {
            if (fill == TTAdSdk.Fill.NO_AD) {
                listener.onSplashLoadFail(new CSJAdError(TTAdSdk.NO_AD_CODE, "no ad for " + adSlot.codeId));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        }, 0);
    }
}
