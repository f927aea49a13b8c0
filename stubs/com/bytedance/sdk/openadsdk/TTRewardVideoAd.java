/*
 * Stand-in for the ad network's SDK, which can't be had here: not the real SDK, only the members
 * the app's ad classes call. See TTAdSdk for how it serves ads.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }

    private final TTAdSdk.Fill fill;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(TTAdSdk.Fill fill) {
        this.fill = fill;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays later by itself: a video played to the end earns a valid reward; a skipped one only if skipped after earning it. */
    public void showRewardVideoAd(Activity activity) {
        TTAdSdk.later(() -> {
            if (listener == null) {
                return;
            }
            listener.onAdShow();
            if (fill == TTAdSdk.Fill.PLAY_THROUGH) {
                listener.onVideoComplete();
            }
            if (fill != TTAdSdk.Fill.SKIPPED) {
                listener.onRewardVerify(true, 1, "reward", 0, null);
                listener.onRewardArrived(true, 0, new Bundle());
            }
            listener.onAdClose();
        }, 0);
    }
}
