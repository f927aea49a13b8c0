/*
 * Exercises the ad classes through the calls their callers make, with TTAdSdk's static fill mode
 * choosing each outcome and its codeIds list recording every load request. Each test starts from a
 * fresh AdCountControl singleton, a zero DYSplashAd counter and a newly built activity to call
 * from. The ad count is also read back from hidden files in the app's external folder. Network
 * time comes from an in-process HTTP server whose port goes into the http.proxyPort property.
 * Background work is awaited by polling the main looper.
 */
package com.velvolix.loupe.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.ui.MainActivity;
import com.velvolix.loupe.ui.autoloupe.AutoLoupeScreenActivity;
import com.velvolix.loupe.util.UiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.velvolix.loupe.ui.autoloupe.MagnifierTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ad classes as their callers use them, against the ad SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * Rebuilt before each test, so an activity that a previous test finished or redirected never
     * carries over.
     */
    Activity caller;

    @Before
    public void setUp() throws Exception {
        // Must come before any get() in the test so the count is reread rather than carried over
        // in memory.
        newAdCountControl();
        // Statics survive between tests in the same sandbox, so the splash counter is put back to
        // zero by hand.
        DYSplashAd.count = 0;
        // PLAY_THROUGH is the outcome each test starts from; codeIds is cleared so request counts
        // start at zero.
        TTAdSdk.fill = TTAdSdk.Fill.PLAY_THROUGH;
        TTAdSdk.codeIds.clear();
        caller = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Drops the singleton, as a new process would, so the next get() reads the files back. */
    static void newAdCountControl() throws Exception {
        Field field = AdCountControl.class.getDeclaredField("adCountControl");
        field.setAccessible(true);
        // The field is static, so set(null, null) clears it on the class and the next get() must
        // build a new instance.
        field.set(null, null);
    }

    /** Lets background threads post to the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls of 25 ms, about five seconds; sleeping lets worker threads progress
        // and idling runs what they posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the budget.
        assertTrue(condition.getAsBoolean());
    }

    static String read(String name) throws Exception {
        // Reads a counter file as UTF-8 from the same folder the app writes to.
        return new String(Files.readAllBytes(new File(UiUtil.getSdPath(Myapp.mContext), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsScreenLoadsAndCountsItsInterstitial() {
        // Opening the settings screen alone should make one load request and raise the count to
        // one.
        ActivityController<AutoLoupeScreenActivity> screen = Robolectric.buildActivity(AutoLoupeScreenActivity.class).setup();
        idle(100);
        assertEquals(1, AdCountControl.get().getCount());
        assertEquals(1, TTAdSdk.codeIds.size());
        // Destroyed so its ad work does not outlive the test.
        screen.destroy();
    }

    /** A local stand-in for the time server: answers every request with the given Date. */
    static class TimeServer implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port, bound to loopback with a backlog of 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * volatile because the test thread changes the time that the server thread reports.
         */
        volatile long time;
        final List<String> requests = new ArrayList<>();

        TimeServer(long time) throws Exception {
            this.time = time;
            // Requests are expected to go through this port as a proxy, so each request line holds
            // the full target URL.
            System.setProperty("http.proxyPort", "" + socket.getLocalPort());
            Thread thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        String line = in.readLine();
                        // Skips headers up to the blank line; if the client closes early, readLine
                        // returns null and the exception is absorbed below.
                        while (!in.readLine().isEmpty()) {
                        }
                        // Formats the current time as an HTTP Date header at UTC; time is read
                        // fresh for each request.
                        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(this.time).atOffset(ZoneOffset.UTC));
                        OutputStream out = client.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        synchronized (requests) {
                            // Recorded only after the reply is flushed, so a rise in count() means
                            // the answer was sent.
                            requests.add(line);
                        }
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread blocked in accept never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Locks the same list the server thread appends to.
         */
        int count() {
            synchronized (requests) {
                return requests.size();
            }
        }

        @Override
        public void close() throws Exception {
            // Closing makes accept throw, which ends the loop; the port property is pointed at 1,
            // so later requests find no server.
            socket.close();
            System.setProperty("http.proxyPort", "1");
        }
    }

    @Test
    public void countCapsAdsAndServerTimeReopensWindowAfterThirteenHours() throws Exception {
        // A fixed epoch millisecond used as the server's first time.
        long start = 1_700_000_000_000L;
        try (TimeServer server = new TimeServer(start)) {
            AdCountControl control = AdCountControl.get();
            // The first call counts one ad and stores the server time as the window start: the
            // count file should hold 1 and the date file start.
            control.getNetTime(caller);
            waitFor(() -> AdCountControl.get().getDate() == start);
            assertEquals("1", read(".system_conlo"));
            assertEquals("" + start, read(".system_datlo"));
            // The request line names the host the app asked for its time.
            assertTrue(server.requests.get(0).contains("baidu.com"));

            // Raises the count from 2 up to MAX_COUNT + 1; each load is still allowed because it
            // is checked while the count is at most MAX_COUNT, e.g. MAX_COUNT itself before the
            // last call.
            for (int i = 2; i <= AdCountControl.MAX_COUNT + 1; i++) {
                assertTrue(control.isLoadAd(caller));
                control.getNetTime(caller);
            }
            assertEquals(AdCountControl.MAX_COUNT + 1, control.getCount());

            // Capped: refused, and server time only 12 h on keeps the count.
            server.time = start + 12 * 3600_000L;
            // At MAX_COUNT + 1 the load is refused, yet the refusal still makes a second time
            // request.
            assertFalse(control.isLoadAd(caller));
            waitFor(() -> server.count() == 2);
            // Gives any late reply time to land before checking that nothing changed.
            Thread.sleep(100);
            idle(10);
            assertEquals(AdCountControl.MAX_COUNT + 1, control.getCount());

            // Fourteen hours past the stored start is beyond the window, so this query is expected
            // to reset the count to 0.
            server.time = start + 14 * 3600_000L;
            assertFalse(control.isLoadAd(caller));
            waitFor(() -> AdCountControl.get().getCount() == 0);
            assertTrue(control.isLoadAd(caller));
            assertEquals("0", read(".system_conlo"));
            // Three requests in all: the first call and one per refused load; the loop's
            // getNetTime calls added none.
            assertEquals(3, server.count());

            // Two counted calls; a fresh instance must read 2 back from disk, and one more time
            // request reaches the server.
            control.getNetTime(caller);
            control.getNetTime(caller);
            newAdCountControl();
            assertEquals(2, AdCountControl.get().getCount());
            waitFor(() -> server.count() == 4);
        }
        // The new window's start was stored from the server: a new instance reads it back too.
        waitFor(() -> AdCountControl.get().getDate() == start + 14 * 3600_000L);
        // Read after the server is closed, so the date must come from the file, not the network.
        newAdCountControl();
        assertEquals(start + 14 * 3600_000L, AdCountControl.get().getDate());
    }

    @Test
    public void interstitialShowsAndCountsRetriesOnceWithOtherIdAndIsRefusedWhenCapped() throws Exception {
        // The count rises only after the loaded ad is handled on the main looper, not at the call
        // itself.
        new DYInteractionAd().loadAd(caller);
        assertEquals(0, AdCountControl.get().getCount());
        idle(100);
        assertEquals(1, AdCountControl.get().getCount());

        TTAdSdk.codeIds.clear();
        // With NO_AD the load fails; the retry must use a second, different code id and count
        // nothing.
        TTAdSdk.fill = TTAdSdk.Fill.NO_AD;
        new DYInteractionAd().loadAd(caller);
        idle(100);
        assertEquals(2, TTAdSdk.codeIds.size());
        assertNotEquals(TTAdSdk.codeIds.get(0), TTAdSdk.codeIds.get(1));
        assertEquals(1, AdCountControl.get().getCount());

        TTAdSdk.codeIds.clear();
        TTAdSdk.fill = TTAdSdk.Fill.PLAY_THROUGH;
        // Pushes the count just past MAX_COUNT, the level at which loads are refused.
        while (AdCountControl.get().getCount() <= AdCountControl.MAX_COUNT) {
            AdCountControl.get().saveCount();
        }
        new DYInteractionAd().loadAd(caller);
        idle(100);
        // A capped interstitial makes no load request at all.
        assertTrue(TTAdSdk.codeIds.isEmpty());
    }

    @Test
    public void splashShowsInRootThenClosesToMainActivity() {
        FrameLayout root = new FrameLayout(caller);
        caller.setContentView(root);
        TextView skip = new TextView(caller);
        Handler handler = new Handler(Looper.getMainLooper());
        // Message 0 is the caller's pending fallback; showing the ad is expected to remove it.
        handler.sendEmptyMessageDelayed(0, 10000);
        DYSplashAd.loadSplashAd(caller, root, skip, handler);
        idle(100);
        assertEquals(1, root.getChildCount());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertFalse(handler.hasMessages(0));
        assertEquals(1, AdCountControl.get().getCount());
        assertFalse(caller.isFinishing());
        // Three seconds after showing, the splash should open MainActivity and finish the caller.
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        assertTrue(caller.isFinishing());
    }

    @Test
    public void splashWithoutRootGoesOnAtOnceAndNoAdRetriesOnceOnly() {
        // A null root leaves nowhere to show the ad, so the caller moves on to MainActivity at
        // once.
        DYSplashAd.loadSplashAd(caller, null, new TextView(caller), new Handler(Looper.getMainLooper()));
        idle(100);
        assertEquals(MainActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        assertTrue(caller.isFinishing());

        // A fresh caller, since the first one has finished.
        Activity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        TTAdSdk.codeIds.clear();
        TTAdSdk.fill = TTAdSdk.Fill.NO_AD;
        DYSplashAd.loadSplashAd(other, new FrameLayout(other), new TextView(other), new Handler(Looper.getMainLooper()));
        idle(100);
        assertEquals(2, TTAdSdk.codeIds.size());
        // The retry budget is shared and spent: a later failure is not retried.
        DYSplashAd.loadSplashAd(other, new FrameLayout(other), new TextView(other), new Handler(Looper.getMainLooper()));
        idle(100);
        // Only one more request, and with the retry spent the caller neither moves on nor
        // finishes.
        assertEquals(3, TTAdSdk.codeIds.size());
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(other.isFinishing());
    }

    @Test
    public void rewardVideoReportsCompletionOrEarnedSkipOnceSkipsSilentlyAndNoAdAsFalse() {
        List<Boolean> results = new ArrayList<>();
        // With PLAY_THROUGH, a fully played video reports true exactly once.
        DYVideoAdUtil.loadVideoAd(caller, results::add);
        idle(100);
        assertEquals(List.of(true), results);

        // Each ad closes by its own flags, not those the ad before it left.
        results.clear();
        TTAdSdk.fill = TTAdSdk.Fill.SKIPPED_REWARDED;
        DYVideoAdUtil.loadVideoAd(caller, results::add);
        idle(100);
        assertEquals(List.of(true), results);

        results.clear();
        // A skip that earned nothing calls the callback not at all.
        TTAdSdk.fill = TTAdSdk.Fill.SKIPPED;
        DYVideoAdUtil.loadVideoAd(caller, results::add);
        idle(100);
        assertTrue(results.isEmpty());

        TTAdSdk.fill = TTAdSdk.Fill.NO_AD;
        // With no ad, loadVideoAd1 reports false through the callback.
        DYVideoAdUtil.loadVideoAd1(caller, results::add, new Handler(Looper.getMainLooper()));
        idle(100);
        assertEquals(List.of(false), results);
    }

    @Test
    public void rewardVideoRotatesCodeIdsByStoredPosition() {
        // Each load moves the stored video_pos; the values 1, 2, 1 show two ids used in turn.
        int[] positions = new int[3];
        for (int i = 0; i < 3; i++) {
            DYVideoAdUtil.loadVideoAd1(caller, b -> { }, new Handler(Looper.getMainLooper()));
            positions[i] = Myapp.mSettings.getInt("video_pos", -1);
        }
        assertArrayEquals(new int[]{1, 2, 1}, positions);
        // One load request per call.
        assertEquals(3, TTAdSdk.codeIds.size());
    }
}
