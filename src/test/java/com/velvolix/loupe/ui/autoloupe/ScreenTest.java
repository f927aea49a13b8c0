/*
 * Robolectric tests for AutoLoupeScreenActivity. Before each test, launch() resets the static
 * state the screen reads and builds a fresh activity. The tests then click views or fire listeners
 * and check labels, saved settings, queued service and activity intents, and toasts.
 * FloatService.isStart, the PathView statics and Myapp.mSettings are shared static state: tests
 * change them on the way, so their order inside a test matters. The MagnifierTest helpers supply
 * timing, consent data and the VIP switch.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;
import com.velvolix.loupe.util.UiUtil;
import com.velvolix.loupe.vip.VIPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app starts on the settings screen, and each control does its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Kept beside the activity so a test can drive lifecycle steps such as pause and resume on the
     * same instance.
     */
    ActivityController<AutoLoupeScreenActivity> controller;
    AutoLoupeScreenActivity screen;

    @Before
    public void launch() {
        // These are statics, and some tests set them, so each test resets them before the activity
        // reads them on creation.
        FloatService.isStart = false;
        // The default of 100 dp matches seekbar progress 50, the value the default-state test
        // expects.
        PathView.RADIUS = UiUtil.dp2px(Myapp.mContext, 100);
        PathView.factor = 2f;
        // Each test starts without overlay permission; tests that need it switch it on themselves.
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(AutoLoupeScreenActivity.class).setup();
        screen = controller.get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Takes the next queued start from the shadow application, so each call consumes one intent,
     * and null means nothing more was started.
     */
    Intent nextService() {
        return shadowOf(screen.getApplication()).getNextStartedService();
    }

    @Test
    public void appStartsOnSettingsScreen() {
        assertTrue(screen.getApplication() instanceof Myapp);
        assertNotNull(Myapp.mSettings);
        // The launch intent resolved from the manifest must point at this activity.
        Intent launch = screen.getPackageManager().getLaunchIntentForPackage(screen.getPackageName());
        assertEquals(AutoLoupeScreenActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void screenShowsSettingsAndPermissionAfterResume() {
        assertEquals(screen.getString(R.string.screen_loupe_auto), text(R.id.top_title));
        assertEquals(screen.getString(R.string.open_btn_str), text(R.id.open));
        assertEquals(50, ((SeekBar) screen.findViewById(R.id.set_seekbar_size)).getProgress());
        // The size label shows twice the radius, i.e. the diameter in pixels.
        assertEquals("" + 2 * PathView.RADIUS, text(R.id.seek_zoom_size));
        // Rate progress maps to factor as (progress + 5) / 10: 15 gives 2.0, and the later 5 gives
        // 1.0.
        assertEquals(15, ((SeekBar) screen.findViewById(R.id.set_seekbar_rate)).getProgress());
        assertEquals("2.0", text(R.id.seek_zoom_rate));
        // Without overlay permission the row still reads closed after waiting.
        MagnifierTest.idle(800);
        assertEquals(screen.getString(R.string.close_str), text(R.id.xuanfu_open));

        ShadowSettings.setCanDrawOverlays(true);
        // Permission is checked again on resume; the label still reads closed after 700 ms and
        // open after another 100 ms, so the refresh lands between the two.
        controller.pause().resume();
        MagnifierTest.idle(700);
        assertEquals(screen.getString(R.string.close_str), text(R.id.xuanfu_open));
        MagnifierTest.idle(100);
        assertEquals(screen.getString(R.string.open_str), text(R.id.xuanfu_open));
        assertEquals(screen.getColor(R.color.color_0aa1ed), ((TextView) screen.findViewById(R.id.xuanfu_open)).getCurrentTextColor());

        FloatService.isStart = true;
        // The open button's label is set when the activity is created, so a new activity is built
        // after isStart changes.
        screen = Robolectric.buildActivity(AutoLoupeScreenActivity.class).setup().get();
        assertEquals(screen.getString(R.string.close_btn_str), text(R.id.open));
    }

    @Test
    public void barsAndSquareBoxSetMagnifierAndRestartOnlyARunningService() {
        SeekBar size = screen.findViewById(R.id.set_seekbar_size);
        // Size progress maps to radius as progress + 50 dp: 30 gives 80 dp, and the label then
        // shows 160 dp in pixels.
        size.setProgress(30);
        assertEquals(UiUtil.dp2px(screen, 80), PathView.RADIUS);
        assertEquals("" + 2 * UiUtil.dp2px(screen, 80), text(R.id.seek_zoom_size));
        // setProgress does not fire onStopTrackingTouch, so the test calls the registered
        // listener; with isStart false no service is started.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertNull(nextService());

        FloatService.isStart = true;
        // With isStart true, releasing the bar restarts FloatService so it picks up the new
        // radius.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(FloatService.class.getName(), nextService().getComponent().getClassName());

        SeekBar rate = screen.findViewById(R.id.set_seekbar_rate);
        rate.setProgress(5);
        assertEquals(1.0f, PathView.factor, 0.0001);
        assertEquals("1.0", text(R.id.seek_zoom_rate));
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        // isStart is still true, so releasing the rate bar also queues a start.
        assertNotNull(nextService());

        ((CheckBox) screen.findViewById(R.id.auto_set_check)).setChecked(true);
        // Checking the box saves IS_SQUARE and, with isStart still true, queues another service
        // start.
        assertTrue(Myapp.mSettings.getBoolean(AutoLoupeScreenActivity.IS_SQUARE, false));
        assertNotNull(nextService());
    }

    @Test
    public void tutorialPlaysIntroPausesOnTapAndCloses() {
        click(R.id.auto_intro_tv);
        View layer = screen.findViewById(R.id.videoview_layout);
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoview));
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The intro video is played from the app's raw resource, and opening it records havelook.
        assertEquals("android.resource://com.velvolix.loupe/" + R.raw.intro, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(Myapp.mSettings.getBoolean("havelook", false));
        // Tapping the layer toggles between pause and play; the close button stops the video and
        // hides the layer.
        click(R.id.videoview_layout);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        click(R.id.videoview_layout);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        click(R.id.videoview_close);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void overlayRowOpensSystemSettingsOrToasts() {
        // Without permission, the row opens the system overlay-permission page for this package.
        click(R.id.xuanfu_layout);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.velvolix.loupe"), settings.getData());

        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.xuanfu_layout);
        // With permission, it only shows a toast and starts no activity.
        assertEquals(screen.getString(R.string.have_xuanfu), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void openNeedsTutorialAndPermission() {
        click(R.id.open);
        // Without havelook the open button stops at this toast; with havelook but no overlay
        // permission it shows the xuanfu_jiepin toast, and neither case starts an activity.
        assertEquals("请先观看使用教程", ShadowToast.getTextOfLatestToast());
        Myapp.mSettings.edit().putBoolean("havelook", true).commit();
        click(R.id.open);
        assertEquals(screen.getString(R.string.xuanfu_jiepin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Presses open with tutorial and permission; returns the consent request, if any. */
    Intent pressOpen() {
        Myapp.mSettings.edit().putBoolean("havelook", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.open);
        // Pops the next activity started for result; only request code 1 counts as the consent
        // request, and anything else gives null.
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        return ask == null || ask.requestCode != 1 ? null : ask.intent;
    }

    @Test
    public void consentStartsServiceOnceADayUnlessVip() throws Exception {
        Intent ask = pressOpen();
        // A cancelled consent starts nothing, stores no "before" time and leaves the label on
        // open.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertNull(nextService());
        assertEquals(0, Myapp.mSettings.getLong("before", 0));
        assertEquals(screen.getString(R.string.open_btn_str), text(R.id.open));

        ask = pressOpen();
        Intent data = MagnifierTest.consent();
        // With consent, FloatService gets the result code and the consent intent, whose extras
        // carry the media-projection binder; a positive "before" time is then stored.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, data);
        Intent service = nextService();
        assertEquals(FloatService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        assertNotNull(((Intent) service.getParcelableExtra("data")).getExtras().getBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION"));
        assertTrue(Myapp.mSettings.getLong("before", 0) > 0);
        assertEquals(screen.getString(R.string.close_btn_str), text(R.id.open));

        // Trial: a second start on the same day is refused and offers VIP.
        assertNull(pressOpen());
        // The refused start requests no consent, shows this toast and opens VIPActivity instead.
        assertEquals("今日免费时长已结束", ShadowToast.getTextOfLatestToast());
        assertEquals(VIPActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // VIP (the file only test code writes) goes through; pressed while running, it stops the service.
        MagnifierTest.becomeVip();
        // After becomeVip the consent request comes back; with isStart true the same press instead
        // stops FloatService and relabels the button open.
        assertNotNull(pressOpen());
        FloatService.isStart = true;
        assertNull(pressOpen());
        assertEquals(FloatService.class.getName(), shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(screen.getString(R.string.open_btn_str), text(R.id.open));
    }

    @Test
    public void broadcastRelabelsOpenButton() {
        FloatService.isStart = true;
        screen.sendBroadcast(new Intent(AutoLoupeScreenActivity.BROAD_STR));
        // The receiver runs on the main looper, so the test waits briefly before reading the
        // label.
        MagnifierTest.idle(10);
        assertEquals(screen.getString(R.string.close_btn_str), text(R.id.open));
    }
}
