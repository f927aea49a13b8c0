/*
 * Loads a rewarded video ad and shows it as soon as its material loads. It reports the outcome
 * through VideoAdCallbackForVip.doAfterClose: true when the video completes or a valid reward
 * arrived before the close, and false on a load or playback error. All state is static, so each
 * new load replaces the previous ad and resets both flags. loadVideoAd1 rotates through CODE_IDS
 * using an index stored in Myapp.mSettings, while the two-argument overload uses a fixed id.
 */
package com.velvolix.loupe.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.vip.VideoAdCallbackForVip;

public class DYVideoAdUtil {

    /**
     * Latest loaded ad, replaced on each successful load.
     */
    private static TTRewardVideoAd mttRewardVideoAd;
    /**
     * Reset at every load, so an earlier ad's flags don't decide how the next one closes.
     */
    private static boolean isComplete = false;//是否播放完毕
    /**
     * Set from onRewardArrived, so that onAdClose can report success when the user closes before
     * the video completes.
     */
    private static boolean isRewardArrived = false;//奖励是否到达

    private static final String[] CODE_IDS = {"963456439","963456439"};
    /**
     * Loads with the stored index, wrapping to 0 past the end, then stores index + 1. Example with
     * two ids: stored 1 → loads CODE_IDS[1] and stores 2; the next call reads 2, wraps to 0 and
     * stores 1. The index advances as soon as the request starts, whatever the result.
     */
    public static void loadVideoAd1(Context context, final VideoAdCallbackForVip callback,Handler handler){
        int pos = Myapp.mSettings.getInt("video_pos",0);
        if(pos >= CODE_IDS.length){
            pos = 0;
        }
        loadVideoAd(context,callback,CODE_IDS[pos],handler);

        SharedPreferences.Editor editor = Myapp.mSettings.edit();
        editor.putInt("video_pos",pos+1);
        editor.apply();
    }
    public static void loadVideoAd(Context context, final VideoAdCallbackForVip callback) {

        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one, such as the main thread.
        loadVideoAd(context,callback,"963456439",new Handler());

    }

    /**
     * context must be an Activity, because it is cast when the ad is shown.
     */
    public static void loadVideoAd(final Context context, final VideoAdCallbackForVip callback, String codeid,final Handler handler) {
        isComplete =false;
        isRewardArrived = false;
        //step1:获取广告管理对象
        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = ttAdManager.createAdNative(context);

        //step3:创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeid)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500,500)
                //期望模板广告的大小
                .setUserID("user123")//用户id
                .setMediaExtra("media_extra") //附加参数
                .setOrientation(1) //期望视频的播放方向
                .build();
        //step4:请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String s) {
                Log.i("xcf", "-----------onError------------s:"+s);
                // A load failure reports false at once, with no retry using another id.
                callback.doAfterClose(false);
            }

            //视频广告加载后，视频资源缓存到本地的回调，在此回调后，播放本地视频，流畅不阻塞。
            @Override
            public void onRewardVideoCached() {

            }

            //视频广告的素材加载完毕，比如视频url等，在此回调后，可以播放在线视频，网络不好可以从缓存中播放。
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        Log.i("xcf", "-----------onAdClose------------isComplete:"+ isComplete);

                        // Completion has already reported true, so returning here keeps the
                        // callback from firing a second time on close.
                        if(isComplete){
                            return;
                        }
                        // Closed before completion: true only if a valid reward arrived, and no
                        // callback at all otherwise. Example: the reward arrives and the user
                        // closes early → doAfterClose(true) once.
                        if(isRewardArrived){
                            callback.doAfterClose(true);
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.i("xcf", "-----------onVideoComplete------------");
                        isComplete = true;
                        callback.doAfterClose(true);
                    }

                    @Override
                    public void onVideoError() {
                        Log.i("xcf", "-----------onVideoError------------");
                        callback.doAfterClose(false);
                    }

                    //视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                        // Stores the validity flag rather than mere arrival, so an invalid reward
                        // leaves close-time success false.
                        isRewardArrived = isRewardValid;

                        Log.i("xcf", "---onRewardArrived--b:"+isRewardArrived);


                    }

                });

                // Shown right after the material loads, without waiting for the cached callbacks.
                if (mttRewardVideoAd != null) {
                    //在获取到广告后展示
                    mttRewardVideoAd.showRewardVideoAd((Activity) context);

                }
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {

            }
        });
    }

}
