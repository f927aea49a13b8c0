/*
 * Loads a splash ad sized to the screen, places its view in the caller's container, and moves on
 * to MainActivity when the ad closes. The public loadSplashAd checks the AdCountControl cap. The
 * five-argument overload then builds the request with a 3.5-second timeout. A load or render
 * failure triggers one retry, tracked by the static count. A successful render records the
 * display, hides the skip text and cancels the caller's pending handler message before showing the
 * ad.
 */
package com.velvolix.loupe.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velvolix.loupe.ui.MainActivity;

public class DYSplashAd {
    /**
     * Shared by every load in the process and never reset here, so at most one retry happens
     * during the process's lifetime.
     */
    public static int count=0;

    /**
     * 加载开屏广告，包含开屏广告的启动和错误处理逻辑
     */
    public static void loadSplashAd(Context context,ViewGroup rootView,TextView skip,Handler mHandler) {

        // context must be an Activity. Once the cap is reached, this returns without loading and
        // without starting another activity.
        if(!AdCountControl.get().isLoadAd((Activity)context)){
            return;
        }

        String codeId = "890720359";

        if(System.currentTimeMillis()%2 == 0){
            codeId = "890720359";
        }

        loadSplashAd(context,rootView,skip,mHandler,codeId);
    }

    private static String getOtherId(String codeid) {
        String newCodeId = "890720359";
        if (newCodeId.equals(codeid)) {
            newCodeId ="890720359";

        }
        return newCodeId;
    }

    /**
     * rootView, skip and mHandler are used only in callbacks, and skip and mHandler must be
     * non-null when a render succeeds.
     */
    public static void loadSplashAd(final Context context,final ViewGroup rootView,final TextView skip,final Handler mHandler,final String codeId) {

        //手机屏幕参数
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels, passed on as the accepted image size for the ad.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        //创建开屏广告请求参数AdSlot
        final AdSlot adSlot =
                new AdSlot.Builder()
                        .setCodeId(codeId)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(screenWidth,screenHeight)
                        .build();

        //广告加载监听器
        final TTAdNative.CSJSplashAdListener listener = new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                Log.i("xcf", "--------onSplashLoadSuccess-------");
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                Log.i("xcf", "--------onSplashLoadFail-------" + error.getCode() + ":" + error.getMsg());
                // Checks, then increments: the first failure (count 0) retries and sets count to
                // 1. Any later load or render failure does nothing more.
                if(count<1){
                    count++;
                    loadSplashAd(context, rootView, skip, mHandler,getOtherId(codeId));
                }
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                //渲染成功后展示开屏广告
                Log.i("xcf", "--------onSplashRenderSuccess-------");

                if (ad == null) {
                    return;
                }
                AdCountControl.get().getNetTime((Activity) context);
                skip.setVisibility(View.INVISIBLE);
                // Removes pending messages with what 0 from the caller's handler, so they don't
                // run while the ad is on screen.
                mHandler.removeMessages(0);
                //获取SplashView
                View view = ad.getSplashView();
                // The ad replaces the container's children only while the activity isn't
                // finishing; otherwise the app goes straight to MainActivity.
                if (view != null && rootView != null && !((Activity)context).isFinishing()) {
                    rootView.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    rootView.addView(view);
                } else {
                    startCheckActivity((Activity)context);
                }

                //设置SplashView的交互监听器
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.i("xcf", "--------onSplashAdShow-------");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.i("xcf", "--------onSplashAdClick-------");
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                        Log.i("xcf", "--------onSplashAdClose-------");

                        //进入应用，跳转相应activity
                        startCheckActivity((Activity)context);

                    }
                });
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                Log.i("xcf", "--------onSplashRenderFail------msg:" + error.getMsg());
                if(count<1){
                    count++;
                    loadSplashAd(context, rootView, skip, mHandler,getOtherId(codeId));
                }
            }
        };

        // Milliseconds the SDK is given to load the splash ad.
        int timeOut = 3500;
        TTAdSdk.getAdManager().createAdNative(context).loadSplashAd(adSlot, listener, timeOut);
    }

    /**
     * Finishes the current activity after starting MainActivity, so going back does not return to
     * it.
     */
    private static void startCheckActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

}
