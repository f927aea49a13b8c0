/*
 * Settings screen for the automatic screen loupe: sliders and a check box write the magnifier
 * radius, zoom factor and square-shape preference into static PathView fields and shared settings,
 * while the open button toggles FloatService. Starting follows a fixed chain: the intro video must
 * have been opened once, the overlay permission must be granted, then screen-capture consent is
 * requested and its result is handed to FloatService in onActivityResult. Stopping only stops the
 * service. The button label follows FloatService.isStart, re-read in initView, after a start or
 * stop, and on each BROAD_STR broadcast received between onCreate and onDestroy.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velvolix.loupe.BaseActivity;
import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;
import com.velvolix.loupe.ad.DYInteractionAd;
import com.velvolix.loupe.util.AccessibilityUtil;
import com.velvolix.loupe.util.UiUtil;
import com.velvolix.loupe.vip.VIPActivity;
import com.velvolix.loupe.vip.VIPFileUtil;

import java.text.DecimalFormat;

public class AutoLoupeScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to pick out the screen-capture consent result.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    TextView open,capture_open, xuanfu_open;
    /**
     * Pattern 0.0 gives the zoom label exactly one decimal place, e.g. factor 2 shows as 2.0.
     */
    DecimalFormat format;
    TextView seek_zoom_size, seek_zoom_rate;
    SeekBar sizeSeekbar, rateSeekbar;
    /**
     * Action the receiver listens for; a broadcast of it makes the open button re-read
     * FloatService.isStart.
     */
    public static final String BROAD_STR = "com.autoclick.autobroadcast";
    private MediaProjectionManager mMediaProjectionManager;
    CheckBox auto_set_check;

    VideoView videoview;
    RelativeLayout videoview_layout;
    ImageView videoview_close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_layout);
        format = new DecimalFormat("0.0");
        // The receiver stays registered until onDestroy, so broadcasts update the label for as
        // long as the activity exists, including while it is in the background.
        IntentFilter filter = new IntentFilter(BROAD_STR);
        registerReceiver(myReciver, filter);
        initView();

        initAd();
    }
    DYInteractionAd interactionAd;

    private void initAd() {
        interactionAd = new DYInteractionAd();
        interactionAd.loadAd(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.top_title)).setText(R.string.screen_loupe_auto);
        View statusView = findViewById(R.id.xuanfu_layout);
        statusView.setOnClickListener(this);
        xuanfu_open = statusView.findViewById(R.id.xuanfu_open);
        open = findViewById(R.id.open);
        open.setOnClickListener(this);
        // The initial label mirrors the service flag; later changes come from the receiver,
        // startScreenLoupe and onActivityResult.
        if(FloatService.isStart){
            open.setText(R.string.close_btn_str);
        }else {
            open.setText(R.string.open_btn_str);
        }
        findViewById(R.id.intro_auto).setVisibility(View.VISIBLE);

        sizeSeekbar = findViewById(R.id.set_seekbar_size);
        // Progress is the radius in dp minus 50, so progress 0 means 50 dp; onProgressChanged
        // applies the inverse mapping.
        sizeSeekbar.setProgress(UiUtil.px2dp(Myapp.mContext, PathView.RADIUS) - 50);
        seek_zoom_size = findViewById(R.id.seek_zoom_size);
        // The label shows twice the radius in pixels.
        seek_zoom_size.setText("" + PathView.RADIUS * 2);

        rateSeekbar = findViewById(R.id.set_seekbar_rate);
        // Progress is (factor - 0.5) * 10, truncated to int: factor 2.0 gives progress 15, the
        // inverse of the formula in onProgressChanged.
        rateSeekbar.setProgress((int) ((PathView.factor - 0.5) * 10));
        seek_zoom_rate = findViewById(R.id.seek_zoom_rate);
        seek_zoom_rate.setText(format.format(PathView.factor));

        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The static radius is rewritten on every step; progress 100 gives dp2px(150).
                PathView.RADIUS = UiUtil.dp2px(Myapp.mContext, progress + 50);
                seek_zoom_size.setText("" + PathView.RADIUS * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("xcf", "------onStopTrackingTouch--------RADIUS:"+PathView.RADIUS);
                // A start request goes to the running service once, when the drag ends, rather
                // than on each progress step; if the service is off, nothing is sent and the new
                // values only sit in PathView.
                if (FloatService.isStart) {
                    Intent service = new Intent(AutoLoupeScreenActivity.this, FloatService.class);
                    startService(service);
                }
            }
        });
        rateSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 15 gives 0.5 + 1.5 = 2.0; progress 0 gives the minimum of 0.5.
                PathView.factor = 0.5f + progress * 1f / 10;
                seek_zoom_rate.setText(format.format(PathView.factor));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (FloatService.isStart) {
                    Intent service = new Intent(AutoLoupeScreenActivity.this, FloatService.class);
                    startService(service);
                }
            }
        });
        auto_set_check = findViewById(R.id.auto_set_check);
        auto_set_check.setVisibility(View.VISIBLE);
        // IS_SQUARE reads as false until first saved; commit writes synchronously, before the
        // running service is pinged.
        auto_set_check.setChecked(Myapp.mSettings.getBoolean(IS_SQUARE, false));
        auto_set_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Myapp.mSettings.edit().putBoolean(IS_SQUARE, isChecked).commit();
                if (FloatService.isStart) {
                    Intent service = new Intent(AutoLoupeScreenActivity.this, FloatService.class);
                    startService(service);
                }
            }
        });

        TextView auto_intro_tv = findViewById(R.id.auto_intro_tv);
        auto_intro_tv.setVisibility(View.VISIBLE);
        auto_intro_tv.setOnClickListener(this);

        videoview_layout = findViewById(R.id.videoview_layout);
        videoview = findViewById(R.id.videoview);
        videoview_close = findViewById(R.id.videoview_close);
        videoview_close.setOnClickListener(this);
        videoview_layout.setOnClickListener(this);
    }

    public static final String IS_SQUARE = "is_square";



    private void playVideo(){
        // Builds an android.resource URI for the bundled raw intro clip from the package name and
        // the resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
        videoview.setVideoURI(uri);
        videoview.start();

    }

    BroadcastReceiver myReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The label is rebuilt from the static flag, not from any intent extras.
            if (BROAD_STR.equals(intent.getAction())) {
                if (FloatService.isStart) {
                    open.setText(R.string.close_btn_str);
                } else {
                    open.setText(R.string.open_btn_str);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The check repeats on every resume, so returning from the system overlay settings
        // refreshes the status text.
        setXuanfuOpen();
    }

    private void setXuanfuOpen() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AccessibilityUtil.checkOverlaysPermission(AutoLoupeScreenActivity.this)) {
                    xuanfu_open.setText(R.string.open_str);
                    xuanfu_open.setTextColor(getResources().getColor(R.color.color_0aa1ed));
                } else {
                    xuanfu_open.setText(R.string.close_str);
                    xuanfu_open.setTextColor(getResources().getColor(R.color.color_777));
                }
            }
        };
        // The permission check runs 800 ms later on the UI thread through the view's message
        // queue, not immediately in onResume.
        xuanfu_open.postDelayed(runnable, 800);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.auto_intro_tv:
                videoview_layout.setVisibility(View.VISIBLE);
                playVideo();
                // Opening the intro sets havelook, the flag that startScreenLoupe requires; it is
                // set when playback starts, not when it finishes.
                Myapp.mSettings.edit().putBoolean("havelook", true).commit();
                break;
            case R.id.videoview_close:
                videoview.stopPlayback();
                videoview_layout.setVisibility(View.GONE);
                break;

            // Tapping the video area toggles between pause and resume; the close button stops
            // playback and hides the layout.
            case R.id.videoview_layout:
                if (videoview.isPlaying()) {
                    videoview.pause();
                } else {
                    videoview.start();
                }
                break;

            case R.id.open:
                // When the setOutTime gate returns true and the user is not VIP, starting also
                // needs UiUtil.isSecondDay(); otherwise a toast says today's free time has ended
                // and VIPActivity opens. When the gate is false or the user is VIP,
                // startScreenLoupe runs directly.
                if (UiUtil.setOutTime("2025-02-20")&&!VIPFileUtil.get().isVip()) {
                    if (UiUtil.isSecondDay()) {
                        startScreenLoupe();
                    } else {
                        Toast.makeText(this, "今日免费时长已结束", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, VIPActivity.class));
                    }
                } else {
                    startScreenLoupe();
                }
                break;
            case R.id.xuanfu_layout:
                // Without overlay permission this hands off to AccessibilityUtil.applyOverlays;
                // with it, only a toast is shown.
                if (!AccessibilityUtil.checkOverlaysPermission(this)) {
                    AccessibilityUtil.applyOverlays(this);
                } else {
                    Toast.makeText(this, R.string.have_xuanfu, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    private void startScreenLoupe() {

        // First guard: only a tap on the intro sets havelook, so the loupe cannot start until the
        // tutorial has been opened once.
        if (!Myapp.mSettings.getBoolean("havelook", false)) {
            Toast.makeText(this, "请先观看使用教程", Toast.LENGTH_SHORT).show();
            return;
        }

        // One button both starts and stops. With the service off it asks for screen-capture
        // consent, whose result arrives in onActivityResult; with the service on it stops it and
        // resets the label here.
        if (AccessibilityUtil.checkOverlaysPermission(this)) {
            if (!FloatService.isStart) {
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            } else {
                Intent service = new Intent(AutoLoupeScreenActivity.this, FloatService.class);
                stopService(service);
                open.setText(R.string.open_btn_str);
            }
        } else {
            Toast.makeText(this, R.string.xuanfu_jiepin, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK) {
                // A declined consent changes nothing. On acceptance the current time is saved
                // under before, and the result code and consent intent go to FloatService as the
                // extras code and data.
                Myapp.mSettings.edit().putLong("before", System.currentTimeMillis()).commit();
                Intent service = new Intent(AutoLoupeScreenActivity.this, FloatService.class);
                service.putExtra("code", resultCode);
                service.putExtra("data", intent);
                // From Android O on, the service is started with startForegroundService, which
                // obliges it to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(service);
                }else{
                    startService(service);
                }
                // The label switches at once, without waiting for the service to set isStart.
                open.setText(R.string.close_btn_str);
            }
        }


    }

    private void jumpHome() {

        // Builds a home-screen launcher intent with the NEW_TASK flag.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver from onCreate and releases the ad loaded in initAd.
        unregisterReceiver(myReciver);
        interactionAd.destroyAd();
    }
}
