/*
 * Runs as a foreground service that owns the overlay and the screen-capture projection. onCreate
 * sets isStart, posts the foreground notification and fetches the window manager and inflater.
 * Every onStartCommand tears down the previous ControlBean and builds a new one, using a
 * projection made from the intent's consent extras. ControlBean calls back through stopSelfService
 * when it closes, and onDestroy then removes the view, drops all handler work and stops the
 * projection.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.velvolix.loupe.R;

/**
 * Window manager的服务类
 **/
public class FloatService extends Service implements ControlBean.ControlCallback {
    private final String NOTIFICATION_CHANNEL_ID = "com.tencent.trtc.apiexample.MediaService";
    private final String NOTIFICATION_CHANNEL_NAME = "com.tencent.trtc.apiexample.channel_name";
    private final String NOTIFICATION_CHANNEL_DESC = "com.tencent.trtc.apiexample.channel_desc";
    private WindowManager manager;
    private ControlBean optBean;
    private LayoutInflater inflater;
    private MediaProjection mMediaProjection;
    public static final String LIST_KEY = "list_key";
    public static final String FILENAME_KEY = "filename_key";
    /**
     * Static flag that other components can read; it is true from onCreate until onDestroy.
     */
    public static boolean isStart = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isStart = true;
        startNotification();
        manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the overlay. The old view is removed, and its refresh
        // stopped, before a new ControlBean and projection are built.
        if (optBean != null) {
            optBean.clearView();
            // Drops the old overlay's pending MSG_REFRESH so that no refresh cycle carries on
            // after its view is gone.
            optBean.mHandler.removeMessages(optBean.MSG_REFRESH);
        }
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The intent carries the "code" result and the "data" intent from the screen-capture
        // consent. Without them (the -1 default, or the null intent of a sticky restart) no
        // projection is obtained, and a running one keeps capturing.
        if (intent == null) {
            intent = new Intent();
        }
        MediaProjection projection = mgr.getMediaProjection(intent.getIntExtra("code", -1), intent.getParcelableExtra("data"));
        if (projection != null) {
            if (mMediaProjection != null) {
                // The previous projection is stopped before the new one is kept, so
                // mMediaProjection holds at most one.
                mMediaProjection.stop();
            }
            mMediaProjection = projection;
        }
        // The bean receives this start's projection, which is null when the intent brought no
        // consent data.
        optBean = new ControlBean(this, inflater, manager, this, projection);
        // Service's default result is START_STICKY, which is why a restart can deliver a null
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    public void startNotification() {
        // start from Android 8.0,use NotificationChannel to set notification.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, FloatService.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("自动屏幕放大镜已开启")
                    .setContentText("点击放大镜可打开自动屏幕放大镜界面")
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC);
            // 获取通知管理器
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // Notification id 1 keeps the service in the foreground while the overlay runs.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (optBean != null) {
            optBean.clearView();
            // A null token removes every message and posted runnable on the bean's handler, not
            // just MSG_REFRESH.
            optBean.mHandler.removeCallbacksAndMessages(null);
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        isStart = false;
    }

    @Override
    public void stopSelfService() {
        // Called from ControlBean.close. stopSelf leads to onDestroy, which finishes the teardown.
        this.stopSelf();
    }
}
