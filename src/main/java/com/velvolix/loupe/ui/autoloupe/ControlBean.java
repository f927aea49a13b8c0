/*
 * Shows a floating magnifier overlay and drives it from touches and buttons. Construction measures
 * and centres the layout, restores the saved corner index, and grabs a first frame through
 * GBData.refresh with the overlay hidden. Each move hands the touch point to GBData.getColor,
 * which crops the shared capture bitmap into screen_zoom, and a tap on the zoom view opens
 * AutoLoupeScreenActivity. close removes the view once, stops the owning service through
 * ControlCallback, ends any MSG_REFRESH cycle and broadcasts BROAD_STR.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;
import com.velvolix.loupe.util.UiUtil;
import com.velvolix.loupe.vip.VIPFileUtil;

/**
 * Floating control overlay. Moving it crops the captured screen into screen_zoom, and the play
 * button toggles a repeating refresh through MSG_REFRESH.
 */
public class ControlBean extends BaseBean implements View.OnClickListener {

    int color;
    ImageView screen_close, screen_play, screen_dismiss, screen_position;
    ControlCallback callback;

    public ControlBean(Context context, LayoutInflater inflater, WindowManager manager, ControlCallback callback, MediaProjection mediaProjection) {
        // screenW and screenH are read before super() returns, so they must be static fields of
        // BaseBean.
        super(context, inflater, manager, screenW / 2, screenH / 2, mediaProjection);
        this.callback = callback;
        // Restores the corner index saved by the screen_position button, or 0 when none is stored.
        viewPosition = Myapp.mSettings.getInt(VIEW_POSITION, 0);
        initView();
        initParams(false);
        touchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A start command within these 500 ms has already removed this overlay.
                if (!haveRemove) {
                    set();
                }
            }
        }, 500);
        // When UiUtil.setOutTime returns true for its fixed cutoff and the user is not VIP,
        // handler message 1 is posted after 60 seconds.
        if (UiUtil.setOutTime("2025-02-20") && !VIPFileUtil.get().isVip()) {
            mHandler.sendEmptyMessageDelayed(1, 60000);
        }
    }

    private void initView() {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.control_layout_auto, null);
        // viewSize is the measured layout width, and x and y centre that square on the screen; for
        // example, a 1080-pixel-wide screen and a 400-pixel view give x = 340.
        viewSize = UiUtil.getWidth(layout);
        x = screenW / 2 - viewSize / 2f;
        y = screenH / 2 - viewSize / 2f;
        screen_close = layout.findViewById(R.id.screen_close);
        screen_dismiss = layout.findViewById(R.id.screen_dismiss);
        screen_close.setOnClickListener(this);
        screen_play = layout.findViewById(R.id.screen_play);
        screen_play.setOnClickListener(this);
        screen_position = layout.findViewById(R.id.screen_position);
        screen_position.setOnClickListener(this);
        screen_dismiss.setOnClickListener(this);
        screen_zoom = layout.findViewById(R.id.screen_zoom);
        // The zoom view is 7/3 of RADIUS on each side, so RADIUS 300 px gives 700 × 700; the float
        // and double divisions give the same int.
        int width = (int) (PathView.RADIUS * 7 / 3f);
        int height = (int) (PathView.RADIUS * 7 / 3d);
        screen_zoom.getLayoutParams().width = width;
        screen_zoom.getLayoutParams().height = height;
        // Touches are taken on the zoom view, while the whole layout is what gets moved and
        // removed.
        touchView = screen_zoom;
        moveView = layout;
        setUpVirtualDisplay();
        // First capture frame, taken with the overlay at alpha 0 so the overlay does not appear in
        // its own image.
        GBData.refresh(moveView,true);
    }

    @Override
    public void doOnMove(float x, float y) {
        // getColor always returns -1. Its effect is to push the crop around (x, y) into
        // screen_zoom, so color carries no pixel value.
        color = GBData.getColor(moveView, screen_zoom, (int) x, (int) y);
    }

    @Override
    public void doOnTouch() {
        Intent intent = new Intent(context, AutoLoupeScreenActivity.class);
        // The context here is the service, and starting an activity from outside an activity needs
        // a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void doOnTouchForSD() {
        showOrDismiss();
    }

    public void clearView() {
        removeView();
    }

    @Override
    public void removeView() {
        // haveRemove limits each overlay to one removeView, so the close path and
        // FloatService.onDestroy can both call this.
        if (manager != null && moveView != null && !haveRemove) {
            manager.removeView(moveView);
            haveRemove = true;
        }
    }

    @Override
    public void close() {
        dismiss();
        if (callback != null) {
            // dismiss above has already removed the view, so this call does nothing.
            // stopSelfService ends FloatService, whose onDestroy clears the view again.
            clearView();
            callback.stopSelfService();
        }
        mHandler.removeMessages(MSG_REFRESH);
        isRefresh = false;
        screen_play.setImageResource(R.drawable.icon_play);
        // Broadcasts BROAD_STR so that any receiver registered for it learns the overlay has
        // closed.
        context.sendBroadcast(new Intent(AutoLoupeScreenActivity.BROAD_STR));
    }

    public interface ControlCallback {
        void stopSelfService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screen_close:
                close();
                break;
            case R.id.screen_play:
                if (isRefresh) {
                    isRefresh = false;
                    screen_play.setImageResource(R.drawable.icon_play);
                    mHandler.removeMessages(MSG_REFRESH);
                } else {
                    isRefresh = true;
                    screen_play.setImageResource(R.drawable.icon_stop);
                    // The first refresh fires one second after play is pressed, and stop removes
                    // any pending one.
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
                }
                break;
            case R.id.screen_position:
                // Cycles 0 → 1 → 2 → 3 → 0, and any other stored value is left as it is. commit
                // writes synchronously before the view is repositioned.
                if (viewPosition == 0) {
                    viewPosition = 1;
                } else if (viewPosition == 1) {
                    viewPosition = 2;
                } else if (viewPosition == 2) {
                    viewPosition = 3;
                } else if (viewPosition == 3) {
                    viewPosition = 0;
                }
                Myapp.mSettings.edit().putInt(VIEW_POSITION, viewPosition).commit();
                refreshViewPos();
                break;
            case R.id.screen_dismiss:
                showOrDismiss();
                break;
        }
    }

    private void showOrDismiss() {
        // The visibility of screen_close stands for whether the controls are shown.
        if (screen_close.isShown()) {
            dismissContent();
        } else {
            showContent();
        }
    }

    private void dismissContent() {
        screen_close.setVisibility(View.GONE);
        screen_zoom.setVisibility(View.GONE);
        screen_play.setVisibility(View.GONE);
        screen_position.setVisibility(View.GONE);
        screen_dismiss.setImageResource(R.drawable.icon_show);
        // After 100 ms, a collapsed overlay that sits to the right of the left edge snaps to x = 0
        // and keeps its y.
        screen_dismiss.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (x > 0) {
                    x = 0;
                    params.x = (int) x;
                    params.y = (int) y;
                    manager.updateViewLayout(moveView, params);
                }
            }
        }, 100);
    }

    private void showContent() {
        screen_close.setVisibility(View.VISIBLE);
        screen_zoom.setVisibility(View.VISIBLE);
        screen_play.setVisibility(View.VISIBLE);
        screen_position.setVisibility(View.VISIBLE);
        screen_dismiss.setImageResource(R.drawable.icon_dismiss);
        // Puts the expanded overlay back at the saved corner, which undoes the snap to the left
        // edge.
        refreshViewPos();
    }

    public void dismiss() {
        removeView();
    }
}
