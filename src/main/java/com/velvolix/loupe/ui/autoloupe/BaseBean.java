/*
 * Shared base for floating overlay windows that show part of the captured screen. It holds the
 * window layout params, the window's top-left x/y with a derived center, and a virtual display
 * mirroring the screen into an ImageReader published as GBData.reader. initParams reads viewSize,
 * touchView and moveView, so they must be set before it runs. Dragging moves the window and
 * reports the center through doOnMove; a release counts either as a tap (doOnTouch) or snaps the
 * window to the corner chosen by viewPosition. Screen size sits in static fields shared by every
 * instance.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.util.UiUtil;

public class BaseBean {

    public static final String VIEW_POSITION = "view_position";
    WindowManager.LayoutParams params;
    WindowManager manager;
    LayoutInflater inflater;

    float downX;
    float downY;

    /**
     * Static, so all instances share the last measured size; getScreenWidthHeight compares against
     * it to detect a rotation or resize.
     */
    public static int screenW;
    public static int screenH;

    /**
     * x and y are the window's top-left; centerX and centerY are its middle, with statusHeight
     * added to Y; the old values hold the last committed center, restored after a tap.
     */
    float x, y, centerX, centerY, oldCenterX, oldCenterY;

    View moveView;
    View touchView;
    PathView screen_zoom;

    int viewPosition = 0;        //0 左上   1 右上  2 左下  3 右下

    float viewSize;

    float viewX=0f;     //浮窗射击对于左上角的X坐标
    float viewY=0f;     //浮窗射击对于左上角的Y坐标
    Context context;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;

    Display display;
    int statusHeight;
    /**
     * isScreenShot is false here, so no virtual display is created; getScreenWidthHeight(true)
     * builds one only when the size differs from the stored static values.
     */
    public BaseBean(Context context, LayoutInflater inflater, WindowManager manager, int x, int y, MediaProjection mMediaProjection) {
        this.mMediaProjection = mMediaProjection;
        this.context = context;
        this.inflater = inflater;
        this.manager=manager;
        this.x=x;
        this.y=y;
        statusHeight = UiUtil.getStatusBarHeight(context);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        getScreenWidthHeight(false);
    }

    protected void getScreenWidthHeight(boolean isScreenShot) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        // Stored 1080 x 2340 followed by a reading of 2340 x 1080 rebuilds the display before the
        // new size is stored; a matching size skips the rebuild.
        if(isScreenShot&&(w!=screenW || h!=screenH)){
            setUpVirtualDisplay();
        }
        screenW=w;
        screenH=h;
    }

    boolean haveRemove=false;
    public void close(){
    }

    /**
     * @param isScreen false 时浮窗不获取焦点
     */
    protected void initParams(boolean isScreen) {

        params = new WindowManager.LayoutParams();
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = (int) x;
        params.y = (int) y;
        // Example: x = 100 and viewSize = 200 give centerX = 200. As elsewhere, centerY adds
        // statusHeight.
        centerX=x+viewSize/2;
        centerY=y+viewSize/2+statusHeight;
        oldCenterX=centerX;
        oldCenterY=centerY;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // With isScreen true, flags stay 0 and the overlay may take focus.
        if(!isScreen){
            params.flags =WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        params.format = PixelFormat.TRANSLUCENT;
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions get
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The touch listener is attached before the view is added; without overlay permission the
        // window manager rejects addView with an exception.
        regTouch(touchView, moveView);
        manager.addView(moveView, params);
    }

    final int MSG_REFRESH = 0;
    final int MSG_TIME_OUT = 1;
    boolean isRefresh = false;

    /**
     * Runs on the looper of the thread that created the bean. Once started, MSG_REFRESH
     * reschedules itself every 80 ms until the message is removed; MSG_TIME_OUT calls close() and
     * shows a toast that today's free time has ended.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    autoRefresh();
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 80);
                    break;
                case MSG_TIME_OUT:
                    close();
                    Toast.makeText(context,"今日免费时长已结束",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Does nothing without a projection. Real metrics cover the whole display, including system
     * bars. Only one image is buffered, and the reader is published through GBData.reader. A
     * display set up before, and its reader, are released first.
     */
    protected void setUpVirtualDisplay() {

        if (mMediaProjection != null) {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                GBData.reader.close();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            int density = metrics.densityDpi;

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            ImageReader mImageReader = ImageReader.newInstance(w, h,
                    PixelFormat.RGBA_8888
                    , /*maxImages*/1); // ImageReader类
            // AUTO_MIRROR makes the virtual display mirror the default display into the reader's
            // surface, at full real size and density.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                    w, h, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, null);
            GBData.reader = mImageReader;
        }

    }


    protected void autoRefresh() {

        // Reports the current center to the subclass hook, then refreshes screen_zoom with false,
        // where touch-down passes true for moveView.
        doOnMove(centerX, centerY);
        GBData.refresh(screen_zoom,false);
    }

    public void doOnMove(float centerX,float centerY){

    }

    public void doOnTouch(){

    }

    public void doOnTouchForSD(){
    }


    protected void regTouch(View touchView, final View moveView) {

        // With a null view, listener setup is skipped silently and the overlay gets no drag
        // handling.
        if(touchView==null||moveView==null){
            return;
        }
        touchView.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // When the refresh loop is enabled, it is paused for the whole gesture and
                        // restarted 500 ms after release.
                        if (isRefresh) {
                            mHandler.removeMessages(MSG_REFRESH);
                        }
                        lastX=downX=e.getRawX();
                        lastY=downY=e.getRawY();
                        GBData.refresh(moveView,true);
                        getScreenWidthHeight(true);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float tx = e.getRawX();
                        float ty = e.getRawY();
                        // Deltas come from raw screen coordinates between consecutive events, so
                        // moving the window does not shift them.
                        float dx = tx - lastX;
                        float dy = ty - lastY;

                        x += dx;
                        y += dy;

                        // x is kept within -RADIUS..screenW, while y has only a lower bound of
                        // -RADIUS minus the status bar height. With RADIUS 150 and screenW 1080, x
                        // -200 becomes -150 and x 1100 becomes 1080.
                        if (x < -PathView.RADIUS) {
                            x = -PathView.RADIUS;
                        } else if (x > screenW) {
                            x = screenW;
                        }
                        if (y < -PathView.RADIUS - UiUtil.getStatusBarHeight(Myapp.mContext)) {
                            y = -PathView.RADIUS - UiUtil.getStatusBarHeight(Myapp.mContext);
                        }
                        centerX=x+viewSize/2.0f;
                        centerY=y+viewSize/2.0f+statusHeight;
                        params.x = (int) x;
                        params.y = (int) y;
                        manager.updateViewLayout(moveView, params);
                        lastX = e.getRawX();
                        lastY = e.getRawY();
                        doOnMove(centerX,centerY);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release at exactly the down point counts as a tap: the center returns
                        // to the last committed values and doOnTouch runs. Any other release
                        // commits the center and snaps the window to its corner.
                        if(e.getRawX()==downX&&e.getRawY()==downY){
                            centerX=oldCenterX;
                            centerY=oldCenterY;
                            doOnTouch();
                        }else {
                            oldCenterX = centerX;
                            oldCenterY = centerY;
                            refreshViewPos();
                        }

                        if (isRefresh) {
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
                        }
                        break;

                }
                // Every event is consumed, so the touch view receives no click events.
                return true;
            }
        });

    }

    void refreshViewPos(){

        // With screenW 1080, screenH 2340, viewSize 300 and position 3, this gives x 780 and y
        // 2040. A value outside 0..3 leaves x and y unchanged, but the layout is still pushed.
        switch (viewPosition){
            case 0:
                y=0;
                x=0;
                break;
            case 1:
                y=0;
                x=screenW-viewSize;
                break;
            case 2:
                y=screenH-viewSize;
                x=0;
                break;
            case 3:
                y=screenH-viewSize;
                x=screenW-viewSize;
                break;
        }

        params.x = (int) x;
        params.y = (int) y;
        manager.updateViewLayout(moveView, params);
    }

    /**
     * Applies the drag clamping without any movement, commits the result as the center, snaps to
     * the corner and reports the center; like touch-down, it can rebuild the virtual display after
     * a size change.
     */
    void set(){
        GBData.refresh(moveView,true);
        getScreenWidthHeight(true);
        if (x < -PathView.RADIUS) {
            x = -PathView.RADIUS;
        } else if (x > screenW) {
            x = screenW;
        }
        if (y < -PathView.RADIUS - UiUtil.getStatusBarHeight(Myapp.mContext)) {
            y = -PathView.RADIUS - UiUtil.getStatusBarHeight(Myapp.mContext);
        }
        centerX=x+viewSize/2.0f;
        centerY=y+viewSize/2.0f+statusHeight;
        oldCenterX=centerX;
        oldCenterY=centerY;
        refreshViewPos();
        doOnMove(centerX,centerY);
    }

    public void removeView() {

        // haveRemove turns repeat calls into no-ops, because removing a view that is no longer
        // attached throws.
        if (manager != null && moveView != null&&!haveRemove) {
            manager.removeView(moveView);
            haveRemove=true;
        }
    }

    /**
     * Returns the default display's width in pixels from getMetrics, read through the application
     * context rather than the stored display.
     */
    protected int getWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) Myapp.mContext.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

}
