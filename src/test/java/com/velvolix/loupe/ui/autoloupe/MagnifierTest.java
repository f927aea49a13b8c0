/*
 * Drives the magnifier end to end under Robolectric with native graphics. Setup opens the settings
 * screen, taps open, answers the consent request with a proxied projection, and starts
 * FloatService with the intent the screen sent. Tests then find the single application-overlay
 * window, drag and tap it with synthetic touches, and paint known colours into GBData.reader's
 * surface to check what the zoom view draws. FloatService.isStart, PathView.RADIUS and factor,
 * BaseBean's screen size and the settings are static state shared with the app, so setup resets
 * the parts the tests rely on.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;
import com.velvolix.loupe.util.UiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The magnifier as the settings screen starts it. The test plays the system: it answers
 * the capture consent, runs the service the screen starts, and draws frames into the capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierTest {

    // Colours whose red and blue agree, since the host's surface writes them swapped.
    static final int RED = Color.GREEN, BLUE = Color.MAGENTA;

    /**
     * Also the context used for the status bar height and for label strings.
     */
    AutoLoupeScreenActivity screen;
    /**
     * Sends further start commands to the same service and destroys it.
     */
    ServiceController<FloatService> service;
    Application app;
    /** How often the system was asked to stop a projection. */
    static int stops;

    /** The system's answer to the screen-capture consent: RESULT_OK with the projection token. */
    public static Intent consent() {
        // The Binder is the projection token; the proxy below answers its interface calls.
        Binder token = new Binder();
        Object projection = Proxy.newProxyInstance(MagnifierTest.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (p, m, a) -> {
                    // asBinder returns the token so the framework maps the interface back to it.
                    if (m.getName().equals("asBinder")) return token;
                    // Each stop is counted so tests see when a projection was released.
                    if (m.getName().equals("stop")) stops++;
                    if (m.getReturnType() == boolean.class) return true;
                    // int calls echo their first argument, or 0 when there is none.
                    if (m.getReturnType() == int.class) return a == null ? 0 : a[0];
                    // Every other call, void ones included, gets null.
                    return null;
                });
        // attachInterface lets queryLocalInterface on the token return the proxy directly, so no
        // binder transaction takes place.
        token.attachInterface((android.os.IInterface) projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** VIP for a day: only test code writes the VIP file, since the app sells no VIP here. */
    static void becomeVip() throws Exception {
        // The same name and folder that VIPFileUtil reads: one line with an end time in ms, which
        // isVip compares with the current time.
        try (FileWriter vip = new FileWriter(new java.io.File(UiUtil.getSdPath(Myapp.mContext), ".system_viplo"))) {
            // 86400000 ms is 24 hours ahead.
            vip.write("" + (System.currentTimeMillis() + 86400000L));
        }
    }

    @Before
    public void startFromScreen() {
        // The platform leaves MEDIA_PROJECTION_REQUIRES_CALLBACK off for apps targeting SDK 30.
        android.compat.Compatibility.setOverrides(new android.compat.Compatibility.ChangeConfig(
                new HashSet<>(), new HashSet<>(Set.of(269849258L))));
        // isStart is static and survives between tests, so it is cleared before the service
        // starts.
        FloatService.isStart = false;
        stops = 0;
        // A radius of 100 dp in pixels and a zoom factor of 2, which the pixel checks assume: 20
        // px on screen becomes 40 px in the view.
        PathView.RADIUS = UiUtil.dp2px(Myapp.mContext, 100);
        PathView.factor = 2f;
        app = (Application) Myapp.mContext;
        // Makes Settings.canDrawOverlays report true.
        ShadowSettings.setCanDrawOverlays(true);
        Myapp.mSettings.edit().putBoolean("havelook", true).commit();
        screen = Robolectric.buildActivity(AutoLoupeScreenActivity.class).setup().get();
        // Open asks for capture consent through startActivityForResult; the test answers with
        // RESULT_OK and the projection.
        screen.findViewById(R.id.open).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, consent());
        // The screen is expected to have started FloatService; create plus one start command
        // brings up the overlay.
        service = Robolectric.buildService(FloatService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Overrides are process-wide, so each test clears them.
        android.compat.Compatibility.clearOverrides();
    }

    /**
     * Runs main-looper work due within the given span of simulated time.
     */
    public static void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    List<View> overlays() {
        // Copies the window manager's views and keeps only overlay windows, dropping any other
        // windows it tracks.
        List<View> views = new java.util.ArrayList<>(((ShadowWindowManagerImpl) shadowOf((WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE))).getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    View overlay() {
        // Every test that uses it expects exactly one overlay.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    <T extends View> T find(int id) {
        return overlay().findViewById(id);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A new event per call with down time equal to event time, dispatched straight to the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Puts one frame into the capture: RED, with BLUE from x = blueFrom rightwards. */
    static void frame(int blueFrom) {
        android.view.Surface surface = GBData.reader.getSurface();
        // The host carries pixels only from a hardware canvas.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(RED);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(BLUE);
        // 10000 reaches past any screen edge, so everything right of blueFrom is blue.
        canvas.drawRect(blueFrom, 0, 10000, 10000, paint);
        // Posting queues the frame for the reader; tests see it through the zoom view or GBData.
        surface.unlockCanvasAndPost(canvas);
    }

    Bitmap drawZoom() {
        PathView zoom = find(R.id.screen_zoom);
        // Drawn at its laid-out size, so pixel (r, r) is the circle's centre.
        Bitmap bitmap = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
        zoom.draw(new Canvas(bitmap));
        return bitmap;
    }

    boolean sameIcon(int res, ImageView view) {
        // Drawables from the same resource share a constant state, so this identifies the icon
        // without comparing pixels.
        return screen.getDrawable(res).getConstantState() == view.getDrawable().getConstantState();
    }

    @Test
    public void serviceRunsInForegroundWithOneOverlayUntilStopped() {
        // The service should be in the foreground with id 1, posting on a channel that must exist.
        assertTrue(FloatService.isStart);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("com.tencent.trtc.apiexample.MediaService",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.tencent.trtc.apiexample.MediaService"));
        View first = overlay();
        // A new start command replaces the overlay, and a new consent the projection.
        service.startCommand(0, 2);
        assertNotSame(first, overlay());
        assertEquals(1, stops);
        // The system's sticky restart brings no intent; the projection stays to be stopped.
        service.get().onStartCommand(null, 0, 3);
        assertEquals(1, overlays().size());
        service.destroy();
        // Destroy removes the overlay, clears isStart and stops the remaining projection, so stops
        // reaches 2.
        assertTrue(overlays().isEmpty());
        assertFalse(FloatService.isStart);
        assertEquals(2, stops);
    }

    @Test
    public void overlayStartsCentredWithCaptureThenSnapsToStoredCorner() {
        int w = BaseBean.screenW, h = BaseBean.screenH;
        float size = UiUtil.getWidth(overlay());
        // Centred at first: for a width of 1080 and a size of 500, x = 540 - 250 = 290.
        assertEquals((int) (w / 2 - size / 2), params().x);
        assertEquals((int) (h / 2 - size / 2), params().y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type);
        // The capture is as wide as the screen.
        assertEquals(w, GBData.reader.getWidth());
        // About 600 ms later the window moves to the stored corner; position 0 is top-left.
        idle(600);
        assertEquals(0, params().x);
        assertEquals(0, params().y);

        // Corner 3 is bottom-right; the width is used for both x and y.
        Myapp.mSettings.edit().putInt(BaseBean.VIEW_POSITION, 3).commit();
        service.startCommand(0, 2);
        idle(600);
        assertEquals((int) (w - overlay().getWidth()), params().x);
        assertEquals((int) (h - overlay().getWidth()), params().y);
    }

    /** Drags the magnifier by (dx, dy) from the top-left corner and returns the window centre on screen. */
    float[] drag(View zoom, float dx, float dy) {
        // Waits 100 ms between down and move; the tap test sends down and up with no move.
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        idle(100);
        touch(zoom, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
        float half = UiUtil.getWidth(overlay()) / 2f;
        // y adds the status bar height, since overlay coordinates start below it; this is the
        // screen point the zoom centres on.
        return new float[]{params().x + half, params().y + half + UiUtil.getStatusBarHeight(screen)};
    }

    @Test
    public void dragMovesWindowAndShowsCaptureScaledInCircleThenSquare() {
        idle(600);
        View zoom = find(R.id.screen_zoom);
        float[] c = drag(zoom, 0, 0);
        // Blue starts 60 px right of the centre at (0, 0): the coming 40 px drag plus 20 px past
        // the new centre.
        frame((int) c[0] + 40 + 20);
        drag(zoom, 40, 30);
        assertEquals(40, params().x);
        assertEquals(30, params().y);
        Bitmap shown = drawZoom();
        int r = PathView.RADIUS;
        // The window centre lands on the circle's centre, enlarged by factor 2: 20 px right of it is 40 px here.
        assertEquals(RED, shown.getPixel(r, r));
        assertEquals(RED, shown.getPixel(r + 30, r));
        // r + 30 is 15 screen px right, still red; r + 50 is 25 px, in the blue.
        assertEquals(BLUE, shown.getPixel(r + 50, r));
        // Outside the circle the corner pixel is transparent.
        assertEquals(0, Color.alpha(shown.getPixel(2, 2)));
        // The frame image lies over the circle's edge.
        assertEquals(Color.rgb(0xb0, 0xbe, 0xc5), shown.getPixel(r, 2 * r + 15) | 0xff000000);
        touch(zoom, MotionEvent.ACTION_UP, 340, 330);
        // Releasing after a drag snaps back to the stored corner, here top-left.
        assertEquals(0, params().x);
        assertEquals(0, params().y);

        // Dragging far off the top-left is clamped to RADIUS past the left edge and the status bar.
        drag(zoom, -1000, -1000);
        assertEquals(-r, params().x);
        assertEquals(-r - UiUtil.getStatusBarHeight(screen), params().y);
        touch(zoom, MotionEvent.ACTION_UP, 0, 0);

        // Square box: the running magnifier restarts square, with no circle and no frame.
        ((android.widget.CheckBox) screen.findViewById(R.id.auto_set_check)).setChecked(true);
        // Checking the box makes the screen start the service again; that intent goes to the
        // running controller.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        idle(600);
        zoom = find(R.id.screen_zoom);
        drag(zoom, 40, 30);
        // With no circle, the corner pixel shows the red capture instead of transparency.
        assertEquals(RED, drawZoom().getPixel(2, 2));
    }

    @Test
    public void dragNearEdgeKeepsTouchPointCentred() {
        idle(600);
        View zoom = find(R.id.screen_zoom);
        // A window centre near the left edge: the crop is cut by the edge, yet the centre stays put.
        float[] c = drag(zoom, -80, 0);
        // Blue from 5 px right of the centre: view pixel r + 6 is 3 screen px, red, and r + 14 is
        // 7 px, blue.
        frame((int) c[0] + 5);
        touch(zoom, MotionEvent.ACTION_UP, 0, 0);
        c = drag(zoom, -80, 0);
        // The centre lies within half a radius of the left edge, so a full crop would run
        // off-screen.
        assertTrue(c[0] < PathView.RADIUS / 2f);
        Bitmap shown = drawZoom();
        int r = PathView.RADIUS;
        assertEquals(RED, shown.getPixel(r + 6, r));
        assertEquals(BLUE, shown.getPixel(r + 14, r));
    }

    @Test
    public void rotationRebuildsCaptureAtNewSizeAndReleasesTheOld() {
        idle(600);
        View zoom = find(R.id.screen_zoom);
        frame(0);
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        idle(100);
        touch(zoom, MotionEvent.ACTION_UP, 300, 300);
        // Kept to check that it is released after rotation.
        android.media.ImageReader old = GBData.reader;
        // Switches to landscape; the next touch is where the capture is expected to be rebuilt.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        // The old reader's surface is no longer valid, so it was released.
        assertFalse(old.getSurface().isValid());
        assertEquals(BaseBean.screenW, GBData.reader.getWidth());
        assertTrue(BaseBean.screenW > old.getWidth());
        frame(BaseBean.screenW - 10);
        // The rightmost pixel of the wider capture is blue, so frames reach the new reader.
        assertEquals(BLUE, GBData.getColorOld(BaseBean.screenW - 1, 0));
    }

    @Test
    public void tapOpensSettingsScreen() {
        idle(600);
        View zoom = find(R.id.screen_zoom);
        touch(zoom, MotionEvent.ACTION_DOWN, 120, 120);
        // Down and up at one point with no move count as a tap.
        touch(zoom, MotionEvent.ACTION_UP, 120, 120);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoLoupeScreenActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is started from the service's context, which needs NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A tap leaves the window at its corner.
        assertEquals(0, params().x);
    }

    @Test
    public void playRefreshesEvery80msAndPausesWhileTouched() {
        idle(600);
        View zoom = find(R.id.screen_zoom);
        drag(zoom, 40, 30);
        // frame(10000) is all red on any screen narrower than 10000 px.
        frame(10000);
        touch(zoom, MotionEvent.ACTION_UP, 340, 330);
        ImageView play = find(R.id.screen_play);
        // Play turns on periodic refresh and flips the icon to stop.
        play.performClick();
        assertTrue(sameIcon(R.drawable.icon_stop, play));
        // 1300 ms spans many 80 ms ticks, so the capture is redrawn.
        idle(1300);
        int r = PathView.RADIUS;
        assertEquals(RED, drawZoom().getPixel(r, r));

        // While the view is held, a new all-blue frame must not appear: refresh is paused.
        touch(zoom, MotionEvent.ACTION_DOWN, 300, 300);
        frame(0);
        idle(1000);
        assertEquals(RED, drawZoom().getPixel(r, r));
        touch(zoom, MotionEvent.ACTION_UP, 300, 300);
        // After release, refresh resumes and shows the blue frame within 800 ms.
        idle(800);
        assertEquals(BLUE, drawZoom().getPixel(r, r));

        // Stopping play freezes the view, so the next red frame stays unseen.
        play.performClick();
        assertTrue(sameIcon(R.drawable.icon_play, play));
        frame(10000);
        idle(1000);
        assertEquals(BLUE, drawZoom().getPixel(r, r));
    }

    @Test
    public void positionCyclesCornersAndIsStored() {
        idle(600);
        int w = BaseBean.screenW, h = BaseBean.screenH, size = overlay().getWidth();
        // Corners in click order from top-left: top-right, bottom-left, bottom-right, then
        // top-left again.
        int[][] corners = {{w - size, 0}, {0, h - size}, {w - size, h - size}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            find(R.id.screen_position).performClick();
            // (i + 1) % 4 maps clicks 0 to 3 onto stored positions 1, 2, 3, 0.
            assertEquals((i + 1) % 4, Myapp.mSettings.getInt(BaseBean.VIEW_POSITION, -1));
            assertEquals(corners[i][0], params().x);
            assertEquals(corners[i][1], params().y);
        }
    }

    @Test
    public void collapseHidesControlsAndMovesLeftThenExpands() {
        idle(600);
        int size = overlay().getWidth();
        // Moves to top-right first, so the collapse has room to move left.
        find(R.id.screen_position).performClick();
        ImageView dismiss = find(R.id.screen_dismiss);
        dismiss.performClick();
        for (int id : new int[]{R.id.screen_close, R.id.screen_zoom, R.id.screen_play, R.id.screen_position}) {
            assertEquals(View.GONE, find(id).getVisibility());
        }
        assertTrue(sameIcon(R.drawable.icon_show, dismiss));
        // Just after collapsing x is still above 0; within 150 ms it reaches 0.
        assertTrue(params().x > 0);
        idle(150);
        assertEquals(0, params().x);
        dismiss.performClick();
        assertEquals(View.VISIBLE, find(R.id.screen_zoom).getVisibility());
        assertTrue(sameIcon(R.drawable.icon_dismiss, dismiss));
        // Expanding returns to the stored top-right corner, using the size measured before the
        // collapse.
        assertEquals(BaseBean.screenW - size, params().x);
    }

    @Test
    public void closeRemovesOverlayStopsServiceAndRelabelsScreen() {
        idle(600);
        find(R.id.screen_close).performClick();
        assertTrue(overlays().isEmpty());
        // Close removes the overlay and stops the service from inside; destroy then runs as the
        // system would.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idle(10);
        // Once the service is gone, the screen's button shows the open label again.
        assertEquals(screen.getString(R.string.open_btn_str), ((android.widget.TextView) screen.findViewById(R.id.open)).getText().toString());
        // The closed overlay's time limit went with the service.
        idle(61000);
        // No toast after 61 s, so no trial timer fired.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trialClosesOverlayAfterSixtySecondsUnlessVip() throws Exception {
        // A restart from the bars at once: the replaced overlay's placing and limit come when its view is gone.
        service.withIntent(new Intent(app, FloatService.class)).startCommand(0, 2);
        // Just under 60 s the overlay remains; 1.5 s more passes the limit.
        idle(59000);
        assertEquals(1, overlays().size());
        idle(1500);
        assertTrue(overlays().isEmpty());
        // The trial-end toast text, after which the service stops itself.
        assertEquals("今日免费时长已结束", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // VIP (the file only test code writes): no time limit.
        becomeVip();
        // A start after the VIP file exists keeps its overlay for two full minutes.
        service.startCommand(0, 2);
        idle(120000);
        assertEquals(1, overlays().size());
    }
}
