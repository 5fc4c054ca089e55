/*
 * Robolectric tests of the signal home-screen widget: one feeds readings through the running app
 * and a router, the other drives WidgetService directly. Each test registers a SignalWidget with
 * ShadowAppWidgetManager and reads the views it currently shows through getViewFor, using the text
 * and progress lookups by view id. tearDown stops controller and router through Harness.stop; the
 * service-only test leaves both null.
 */
package pl.eldazo.huactrl;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import router.HuaweiRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private HuaweiRouter router;
    private ActivityController<MainActivity> controller;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built from the application context when the test object is created, so it shadows the same
     * manager the app's widget code updates.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @After
    public void tearDown() {
        Harness.stop(controller, router);
    }

    private static CharSequence text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText();
    }

    private static int progress(View widget, int id) {
        return ((ProgressBar) widget.findViewById(id)).getProgress();
    }

    @Test
    public void signalRepliesReachTheWidgetAndAMissingReadingShowsARedMark() throws Exception {
        int id = widgets.createWidget(SignalWidget.class, R.layout.signal_widget);
        // "rsrq=" leaves that reading empty, which must give a red "!" text and a zero bar instead
        // of a number.
        router = Harness.router("rsrq=");
        controller = Harness.start(router);

        assertTrue(Harness.waitFor(() -> text(widgets.getViewFor(id), R.id.tvRSSI).toString().equals("-65"), 10000));
        View widget = widgets.getViewFor(id);
        assertEquals("-95", text(widget, R.id.tvRSRP).toString());
        assertEquals("12", text(widget, R.id.tvSINR).toString());
        // The bars show the app's scaled values rather than the raw readings: RSSI -65 gives 35,
        // RSRP -95 gives 45 and SINR 12 gives 48.
        assertEquals(35, progress(widget, R.id.pbRSSI));
        assertEquals(45, progress(widget, R.id.pbRSRP));
        assertEquals(48, progress(widget, R.id.pbSINR));
        assertEquals(0, progress(widget, R.id.pbRSRQ));

        CharSequence rsrq = text(widget, R.id.tvRSRQ);
        assertEquals("!", rsrq.toString());
        // The "!" must carry a ForegroundColorSpan, and the first one found must be pure red.
        ForegroundColorSpan[] red = ((Spanned) rsrq).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(Color.RED, red[0].getForegroundColor());
    }

    @Test
    public void widgetServiceResetsTheWidgetsAndSendsReadings() {
        int id = widgets.createWidget(SignalWidget.class, R.layout.signal_widget);
        Intent start = new Intent(context, WidgetService.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, start).create();

        // The text arguments end up on RSSI, RSRQ, RSRP and SINR in that order, but the bars
        // differ from the int arguments: 70 gives an RSSI bar of 30, and 5 gives a SINR bar of 20.
        service.get().updateWidget(70, "-70", 10, "-10", 100, "-100", 5, "5");
        Harness.idle();
        View widget = widgets.getViewFor(id);
        assertEquals("-70", text(widget, R.id.tvRSSI).toString());
        assertEquals("-10", text(widget, R.id.tvRSRQ).toString());
        assertEquals(30, progress(widget, R.id.pbRSSI));
        assertEquals(20, progress(widget, R.id.pbSINR));
        // the system's own update carries no readings: the last ones stay
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, SignalWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Harness.idle lets the broadcast reach SignalWidget before the view is read again.
        Harness.idle();
        assertEquals("-70", text(widgets.getViewFor(id), R.id.tvRSSI).toString());

        // A start command with startId 1, after which the widget must show an empty RSSI text.
        service.startCommand(0, 1);
        // the plain layout is what the widget host draws from now on
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals("", text(widgets.getViewFor(id), R.id.tvRSSI).toString());
    }
}
