/*
 * Exercises the status, speed and Wi-Fi pages of MainActivity against a HuaweiRouter, plus
 * MyApp.readFile. A WebView shadow records every evaluateJavascript callback, so the speed test
 * can feed readings to the app by hand. Polling tests count the router's requests. Harness.quiet
 * lets in-flight work settle, then asserts that the count stays flat. The callbacks list is static
 * and outlives each test, so the speed test clears it first.
 */
package pl.eldazo.huactrl;

import android.appwidget.AppWidgetManager;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import router.HuaweiRouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.PageWebView.class)
public class PagesTest {
    private HuaweiRouter router;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A WebView that runs no script, like Robolectric's, but keeps every callback the app hands it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, because the tests cannot reach the shadow instance; every access locks the list
         * itself.
         */
        static final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps Robolectric's handling of the call, and no script runs, so
            // callbacks fire only when the test calls them.
            super.evaluateJavascript(script, callback);
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
    }

    @After
    public void tearDown() {
        Harness.stop(controller, router);
    }

    private void start() throws Exception {
        router = Harness.router();
        controller = Harness.start(router);
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiPageListsTheClientsWhileShown() throws Exception {
        start();
        ViewPager pager = activity.findViewById(R.id.sv);
        LinearLayout list = activity.findViewById(R.id.llWifi);

        // Page 2, the speed page, also holds the Wi-Fi list; showing it starts host-list requests.
        pager.setCurrentItem(2);
        assertTrue(Harness.waitFor(() -> text(R.id.tvWifiLbl).equals("WIFI CLIENTS: 2"), 10000));
        assertEquals(2, list.getChildCount());
        String first = ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(1)).getText().toString();
        // (?s) lets \s match line breaks: name, IP and MAC are on separate lines.
        assertTrue(first, first.matches("(?s)\\s*NAME laptop\\s+IP 192\\.168\\.8\\.100\\s+MAC AA:BB:CC:00:00:01"));

        pager.setCurrentItem(0);
        // Leaving the page must stop host-list requests: none may arrive for 5.5 s.
        Harness.quiet(router, "GET /api/wlan/host-list", 0, 5500);
    }

    @Test
    public void speedTestReadsFastComUntilTheUploadIsDone() throws Exception {
        start();
        WebView web = activity.findViewById(R.id.web);
        View gauge = activity.findViewById(R.id.pbSpeedTest);
        TextView speed = activity.findViewById(R.id.tvSpeedTest);
        synchronized (PageWebView.callbacks) {
            PageWebView.callbacks.clear();
        }

        // Tapping the gauge loads the speed site and shows the loading spinner until a first
        // reading arrives.
        gauge.performClick();
        assertEquals("http://fast.com", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbSpeedTestLoading).getVisibility());
        // The first three callbacks are taken as the download, upload and result-class readers;
        // this relies on the app evaluating its scripts in that order.
        assertTrue(Harness.waitFor(() -> PageWebView.callbacks.size() >= 3, 5000));
        ValueCallback<String> download, upload, classes;
        synchronized (PageWebView.callbacks) {
            download = PageWebView.callbacks.get(0);
            upload = PageWebView.callbacks.get(1);
            classes = PageWebView.callbacks.get(2);
        }

        // Readings arrive as a JSON string "value;unit": 85.3 Mbps shows as ↓85, sets the gauge to
        // 85 and hides the spinner.
        download.onReceiveValue("\"85.3;Mbps\"");
        assertEquals("\u219385", speed.getText().toString());
        assertEquals(85, ((ProgressBar) gauge).getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pbSpeedTestLoading).getVisibility());
        // Kbps is converted: 8530 Kbps shows as 8.5.
        download.onReceiveValue("\"8530;Kbps\"");
        assertEquals("\u21938.5", speed.getText().toString());
        // The upload reading goes only to the unit label, as ↑ followed by value and unit.
        upload.onReceiveValue("\"12;Mbps\"");
        assertEquals("\u219112Mbps", text(R.id.tvSpeedTestUnit));

        // One success in the class list turns the speed text to the theme's speed_color2.
        classes.onReceiveValue("\"succeeded;\"");
        TypedValue success = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.speed_color2, success, true);
        assertEquals(success.data, speed.getCurrentTextColor());
        // Two successes end the run: the page is swapped for about:blank, and the last download
        // figure stays.
        classes.onReceiveValue("\"succeeded;succeeded\"");
        Harness.idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals("\u21938.5", speed.getText().toString());

        // The next tap resets the display to RUN / TEST.
        gauge.performClick();
        Harness.idle();
        assertEquals("RUN", speed.getText().toString());
        assertEquals("TEST", text(R.id.tvSpeedTestUnit));

        // leaving the app while a test runs ends the test's readings, and nothing crashes
        gauge.performClick();
        // The third tap starts another run. Destroying the activity mid-run must leave no uncaught
        // exception on any thread, so exceptions are collected instead of ending the run.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not pause an activity that is already destroyed.
        controller = null;
        Harness.waitFor(() -> false, 1000);
        // The old handler is restored before asserting, so a failure cannot leave it replaced.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void backTwiceWithinThreeSecondsClosesTheApp() throws Exception {
        // The widget is created before start(), so the exit path has one to reset.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = widgets.createWidget(SignalWidget.class, R.layout.signal_widget);
        start();

        activity.onBackPressed();
        assertEquals("PRESS AGAIN \u2190 TO EXIT!", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        Harness.idle();
        assertEquals("CLOSING CONNECTIONS...", ShadowToast.getTextOfLatestToast());
        // On exit, the widget's RSSI is reset to "-".
        assertEquals("-", ((TextView) widgets.getViewFor(widget).findViewById(R.id.tvRSSI)).getText().toString());
        assertTrue(activity.isFinishing());
        // Exit kills the app's process, which Robolectric only records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // its polling ends with it
        Harness.quiet(router, "GET /api/monitoring/status", 1200, 3000);
    }

    @Test
    public void pauseStopsPollingAndResumeOnTheStatusPageStartsIt() throws Exception {
        start();
        // Waits until polling has begun, so the pause has something to stop.
        assertTrue(Harness.waitFor(() -> Harness.count(router, "GET /api/monitoring/status") > 0, 10000));

        controller.pause();
        // Allows 300 ms for a request already under way, then 2.5 s in which no new status request
        // may come.
        long status = Harness.quiet(router, "GET /api/monitoring/status", 300, 2500);

        controller.resume();
        assertTrue(Harness.waitFor(() -> Harness.count(router, "GET /api/monitoring/status") > status, 5000));

        // a swipe away from the status page stops it as well, and the swipe back starts it again
        ViewPager pager = activity.findViewById(R.id.sv);
        pager.setCurrentItem(3);
        // Page 3 is the about page; the 1.3 s settles any poll already started before the swipe.
        long away = Harness.quiet(router, "GET /api/monitoring/status", 1300, 2500);
        pager.setCurrentItem(0);
        assertTrue(Harness.waitFor(() -> Harness.count(router, "GET /api/monitoring/status") > away, 5000));
    }

    @Test
    public void readFileGivesTheFilesBytes() throws Exception {
        File file = File.createTempFile("huactrl", ".bin");
        file.deleteOnExit();
        // Zero and 0xff bytes catch a read that decodes text or stops early.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'x'};
        Files.write(file.toPath(), bytes);

        assertArrayEquals(bytes, MyApp.readFile(file));
    }
}
