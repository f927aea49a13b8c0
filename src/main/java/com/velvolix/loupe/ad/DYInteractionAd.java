/*
 * Loads and shows a full-screen video ad through the ad SDK, gated by AdCountControl. The public
 * loadAd picks one of two code ids at random and passes it to the private loadAd. That method
 * requests the ad and, if loading fails, retries once with the other id. When the ad finishes
 * caching, it records the display in AdCountControl and shows the ad through bindAdListener.
 */
package com.velvolix.loupe.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import java.util.Random;

/**
 * 插屏广告
 */
public class DYInteractionAd {

    private TTFullScreenVideoAd mTTAd;

    /**
     * Load errors seen by this instance. It is never reset, so one instance retries at most once
     * across all of its loads.
     */
    private int count=0;

    /**
     * context must be an Activity, since it is cast here and again when the ad is shown. Nothing
     * is requested once the cap is reached.
     */
    public void loadAd(Context context) {
        if(!AdCountControl.get().isLoadAd((Activity)context)){
            return;
        }
        String codeid = "950013412";
        // nextInt(2) returns 0 or 1, so each id has an equal chance.
        if (new Random().nextInt(2) == 0) {
            codeid = "950013425";
        }
        loadAd(context, codeid);
    }

    private void loadAd(Context context, final String codeid) {
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // The ad is shown only from the cached callback below, not as soon as it loads.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeid)
                .setExpressViewAcceptedSize(500, 500)
                .setSupportDeepLink(true)
                .setOrientation(2)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();

        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("xcf", "--------onError--------code:" + code + ",message:" + message);
                count++;
                // First error: count becomes 1 and the other id is tried. Second error: count is 2
                // and retrying stops.
                if(count<2) {
                    loadAd(context, getOtherId(codeid));
                }
            }

            //视频广告的素材加载完毕，比如视频url等，在此回调后，可以播放在线视频，网络不好可以从缓存中播放。
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.i("xcf", "--------onFullScreenVideoAdLoad--------");
            }

            //视频广告完全缓存好的时候触发。
            @Override
            public void onFullScreenVideoCached() {
                Log.i("xcf", "--------onFullScreenVideoCached--------");
            }

            //视频广告完全缓存好的时候触发，在此展示广告。
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.i("xcf", "--------onFullScreenVideoCached--------ttFullScreenVideoAd:" + ttFullScreenVideoAd);
                // The display is counted only when a cached ad is about to be shown, so failed
                // loads don't use up the cap.
                AdCountControl.get().getNetTime((Activity) context);
                bindAdListener(context, ttFullScreenVideoAd);
            }
        });
    }

    /**
     * Returns the id that differs from codeid; any input other than the first id maps to the first
     * id.
     */
    private String getOtherId(String codeid) {
        String newCodeId = "950013412";
        if (newCodeId.equals(codeid)) {
            newCodeId = "950013425";
        }
        return newCodeId;
    }

    /**
     * Keeps the ad so destroyAd can drop it, shows it in the activity, then attaches a listener
     * that only logs.
     */
    private void bindAdListener(Context context, TTFullScreenVideoAd ttFullScreenVideoAd) {
        mTTAd = ttFullScreenVideoAd;
        //在获取到广告后调用,传入Activity
        mTTAd.showFullScreenVideoAd((Activity) context, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        mTTAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                Log.i("xcf", "--------onAdShow--------");
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i("xcf", "--------onAdVideoBarClick--------");
            }

            @Override
            public void onAdClose() {
                Log.i("xcf", "--------onAdClose--------");
            }

            //视频广告播放完成的回调
            @Override
            public void onVideoComplete() {
                Log.i("xcf", "--------onVideoComplete--------");
            }

            @Override
            public void onSkippedVideo() {
                Log.i("xcf", "--------onSkippedVideo--------");
            }
        });

    }

    /**
     * Only clears the reference; no method is called on the ad object.
     */
    public void destroyAd() {
        if (mTTAd != null) {
            mTTAd = null;
        }
    }
}
