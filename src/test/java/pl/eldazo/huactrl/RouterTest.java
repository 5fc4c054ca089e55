/*
 * Checks the app's exchange with a HuaweiRouter: login with a session and token, a wrong password,
 * a new login after the router drops the session, and a reply sent without a length. It also
 * checks how status, signal, traffic and device replies appear on screen. Most tests start the app
 * with router state overrides and wait for fields to appear. readingsAreParsedByTheirRules instead
 * hands XML straight to MainActivity.DoResponse with no router, to reach cases the state can't
 * easily give. The router records each request as "METHOD path body", which Harness.count matches
 * by prefix.
 */
package pl.eldazo.huactrl;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;

import router.HuaweiRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private HuaweiRouter router;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Harness.stop(controller, router);
    }

    /**
     * Each line overrides a router default, such as "SimStatus=0".
     */
    private MainActivity start(String... state) throws Exception {
        router = Harness.router(state);
        controller = Harness.start(router);
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(MainActivity activity, int id) {
        return ((ProgressBar) activity.findViewById(id)).getProgress();
    }

    @Test
    public void loginTakesASessionAndTokenThenLoggedInRequestsAreAnswered() throws Exception {
        MainActivity activity = start();
        MyApp app = (MyApp) activity.getApplication();

        // An RSSI of -65 on screen shows that a logged-in signal request was answered.
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvRSSI).equals("-65"), 10000));
        assertTrue(app.logged);
        // The token may be fetched more than once; login happens only once.
        assertTrue(Harness.count(router, "GET /api/webserver/SesTokInfo") >= 1);
        assertEquals(1, Harness.count(router, "POST /api/user/login"));
        // Only the start of the body is matched, up to the password; the next check matches its
        // end.
        assertEquals(1, Harness.count(router, "POST /api/user/login <?xml version = \"1.0\" encoding = \"UTF-8\"?><request><Username>admin</Username><Password>"));
        assertTrue(router.requests.stream().anyMatch(r -> r.startsWith("POST /api/user/login") && r.endsWith("<password_type>4</password_type></request>")));
        // MyApp keeps the session cookie from login and sends it on later requests.
        assertTrue(app.getCookie().startsWith("SessionID="));
        assertFalse(app.getToken().isEmpty());
    }

    @Test
    public void aWrongPasswordSaysSoAndStopsPolling() throws Exception {
        // The router's password changes, so the saved "secret" no longer matches.
        MainActivity activity = start("password=other");

        assertTrue(Harness.waitFor(() -> "WRONG USER OR PASS!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(((MyApp) activity.getApplication()).logged);
        // After the error, no status request may follow: polling has stopped.
        Harness.quiet(router, "GET /api/monitoring/status", 0, 2500);
    }

    @Test
    public void headerBarShowsNameNetworkNoSimAndTheDeviceDialog() throws Exception {
        // With extended type 1011 and SIM status 0, the header shows LTE+ and the no-SIM icon.
        MainActivity activity = start("CurrentNetworkTypeEx=1011", "SimStatus=0");
        View noSim = activity.findViewById(R.id.ivNoSIM);

        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvDevName).equals("B535-232"), 10000));
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvNet).equals("LTE+"), 10000));
        // no SIM: the icon blinks with each status reply
        assertTrue(Harness.waitFor(() -> noSim.getVisibility() == View.VISIBLE, 5000));
        // Seeing VISIBLE and then INVISIBLE shows the icon toggling with each reply rather than
        // staying up.
        assertTrue(Harness.waitFor(() -> noSim.getVisibility() == View.INVISIBLE, 5000));
        // The WAN address comes from its own reply and is waited for, since the dialog shows it.
        assertTrue(Harness.waitFor(() -> "203.0.113.7".equals(((MyApp) activity.getApplication()).wanIp), 10000));

        // Tapping the device name opens a dialog titled with the maker and model, listing the
        // software, GUI and WAN address.
        activity.findViewById(R.id.tvDevName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView info = (TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("Huawei B535-232", shadowOf(dialog).getTitle().toString());
        assertEquals("Soft: 11.0.1.2(H192SP1C983)\nGUI: 21.100.44.00.03\nWAN IP: 203.0.113.7", info.getText().toString());
    }

    @Test
    public void statusPageShowsTheSignal() throws Exception {
        // Band 80004 matches the 800+1800 preset, so tvFDD shows the preset's name.
        MainActivity activity = start("LTEBand=80004");

        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvFDD).equals("800+1800"), 10000));
        assertEquals("-65", text(activity, R.id.tvRSSI));
        assertEquals("-95", text(activity, R.id.tvRSRP));
        assertEquals("-9.0", text(activity, R.id.tvRSRQ));
        assertEquals("12", text(activity, R.id.tvSINR));
        // Bars hold a scaled value, not the reading: -65 gives 35, -95 gives 45, -9.0 gives 11 and
        // 12 gives 48.
        assertEquals(35, progress(activity, R.id.pbRSSI));
        assertEquals(45, progress(activity, R.id.pbRSRP));
        assertEquals(11, progress(activity, R.id.pbRSRQ));
        assertEquals(48, progress(activity, R.id.pbSINR));
        assertEquals("26003 Orange", text(activity, R.id.tvISP));
        assertEquals("B3-1800", text(activity, R.id.tvBand));
        assertEquals("12345678", text(activity, R.id.tvCell));
        assertEquals("eNBID", text(activity, R.id.tvEnbidLbl));
        // The eNBID is the cell id without its low byte: 12345678 / 256 = 48225 (remainder 78).
        assertEquals("48225", text(activity, R.id.tvEnbid));
        assertEquals("20MHz", text(activity, R.id.tvBandwidth));
    }

    @Test
    public void statusPageShowsTrafficAndHoldsTheMaximumOnATap() throws Exception {
        MainActivity activity = start();

        // Waiting on the unit makes sure the first traffic reply is in before the rest are read.
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvDownUnit).equals("Mb/s"), 10000));
        assertEquals("DL/s", text(activity, R.id.tvDownLbl));
        // Rates pick their unit by size: 2.00 comes with Mb/s and 512 with Kb/s, and the bar holds
        // 2.
        assertEquals("2.00", text(activity, R.id.tvDown));
        assertEquals(2, progress(activity, R.id.pbDown));
        assertEquals("512", text(activity, R.id.tvUp));
        assertEquals("Kb/s", text(activity, R.id.tvUpUnit));
        // Session and total counters pair a value with a unit label: 3.00 GB, 50 MB, 1.50 TB and
        // 100 GB.
        assertEquals("3.00 GB", text(activity, R.id.tvDownSession) + " " + text(activity, R.id.tvDownSessionUnit));
        assertEquals("50 MB", text(activity, R.id.tvUpSession) + " " + text(activity, R.id.tvUpSessionUnit));
        assertEquals("1.50 TB", text(activity, R.id.tvA1) + " " + text(activity, R.id.tvA1Unit));
        assertEquals("100 GB", text(activity, R.id.tvA2) + " " + text(activity, R.id.tvA2Unit));
        assertEquals("00:00", text(activity, R.id.tvA3));
        // Only the shape of tvA3Unit, two digits, is asserted, not its value.
        assertTrue(text(activity, R.id.tvA3Unit).matches("\\d\\d"));
        assertEquals("2 days", text(activity, R.id.tvA4) + " " + text(activity, R.id.tvA4Unit));

        // A tap makes the bar hold its maximum: the label gains MAX, and 2.00 stays because the
        // rate has not risen.
        activity.findViewById(R.id.pbDown).performClick();
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvDownLbl).equals("MAX DL/s"), 5000));
        assertEquals("2.00", text(activity, R.id.tvDown));
        activity.findViewById(R.id.pbUp).performClick();
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvUpLbl).equals("MAX UL/s"), 5000));
    }

    @Test
    public void readingsAreParsedByTheirRules() throws Exception {
        // no router: the replies are handed to the app as its requests hand them
        controller = Harness.launch();
        // With no address saved, nothing reaches a network; BAD IP! confirms that the first-start
        // path ran before replies are injected.
        MainActivity activity = controller.get();
        Harness.waitFor(() -> "BAD IP!".equals(ShadowToast.getTextOfLatestToast()), 3000);

        // the first field of that name wins, a missing one or no reply at all gives ""
        assertEquals("1011", MainActivity.getXMLField("CurrentNetworkType", "<CurrentNetworkTypeEx>1011</CurrentNetworkTypeEx><CurrentNetworkType>19</CurrentNetworkType>"));
        assertEquals("", MainActivity.getXMLField("SimStatus", "<response></response>"));
        assertEquals("", MainActivity.getXMLField("SimStatus", null));

        // network type names: a code of the list, and no name for a code that is not a number
        Harness.reply(activity, "/api/monitoring/status", "<response><CurrentNetworkType>46</CurrentNetworkType><CurrentNetworkTypeEx></CurrentNetworkTypeEx><SimStatus>1</SimStatus></response>", "", false);
        assertEquals("DC HSPA+", text(activity, R.id.tvNet));
        // A type that is not a number clears the label rather than throwing.
        Harness.reply(activity, "/api/monitoring/status", "<response><CurrentNetworkType>x</CurrentNetworkType><CurrentNetworkTypeEx></CurrentNetworkTypeEx><SimStatus>1</SimStatus></response>", "", false);
        assertEquals("", text(activity, R.id.tvNet));

        // 3g (Rat 2): the cell id gives a CID of its last four hex digits, the band the 2g/3g table's name
        Harness.reply(activity, "/api/net/current-plmn", "<response><ShortName>Orange</ShortName><Rat>2</Rat></response>", "", true);
        Harness.reply(activity, "/api/net/net-mode", "<response><NetworkMode>02</NetworkMode><LTEBand>3FFFFFFF</LTEBand></response>", "", false);
        Harness.reply(activity, "/api/device/signal", "<response><rssi>-70dBm</rssi><cell_id>12345678</cell_id><band>8</band></response>", "", false);
        assertEquals("CID", text(activity, R.id.tvEnbidLbl));
        // The cell id is decimal: 12345678 is 0xBC614E, whose last four hex digits 614E give
        // 24910.
        assertEquals("24910", text(activity, R.id.tvEnbid));
        assertEquals("AUTO", text(activity, R.id.tvFDD));
        // Band 8 is named from the 2G/3G table under Rat 2.
        assertEquals("B8-900", text(activity, R.id.tvBand));
        // an unlisted band mask is shown as it is, a cell id that is no number gives no id
        Harness.reply(activity, "/api/net/net-mode", "<response><NetworkMode>02</NetworkMode><LTEBand>1234</LTEBand></response>", "", false);
        Harness.reply(activity, "/api/device/signal", "<response><cell_id>bad</cell_id></response>", "", false);
        // A mask that matches no preset is shown as sent.
        assertEquals("1234", text(activity, R.id.tvFDD));
        // A cell id that is not a number empties the id field instead of throwing.
        assertEquals("", text(activity, R.id.tvEnbid));

        // Hours do not wrap at 24: 90000 s gives 25:00:00, and 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", statFragment.formatSeconds(3725L));
        assertEquals("25:00:00", statFragment.formatSeconds(90000L));
    }

    @Test
    public void aSessionTheRouterNoLongerKnowsIsLoggedInAgain() throws Exception {
        MainActivity activity = start();
        MyApp app = (MyApp) activity.getApplication();
        assertTrue(Harness.waitFor(() -> app.logged, 10000));

        // the session ends on the router's side, as a logout from its web page ends it
        java.net.HttpURLConnection logout = (java.net.HttpURLConnection) new URL("http://" + app.getIP() + "/api/user/logout").openConnection();
        // The logout uses the app's own cookie, so the router drops exactly the app's session.
        logout.setRequestProperty("Cookie", app.getCookie());
        assertEquals(200, logout.getResponseCode());

        // The app notices the dropped session and logs in a second time; the 20 s allows for its
        // retry.
        assertTrue(Harness.waitFor(() -> Harness.count(router, "POST /api/user/login") == 2 && app.logged, 20000));
        String cookie = app.getCookie();
        // The cookie then stays the same while readings come back, so no further login is needed.
        assertTrue(Harness.waitFor(() -> text(activity, R.id.tvRSSI).equals("-65") && app.getCookie().equals(cookie), 5000));
    }

    @Test
    public void aReplySentInChunksWithoutALengthIsReadWhole() throws Exception {
        // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<response><devicename>B535-232</devicename></response>".getBytes("UTF-8"));
            ex.close();
        });
        chunked.start();
        try {
            controller = Harness.launch();
            MainActivity activity = controller.get();
            Harness.waitFor(() -> "BAD IP!".equals(ShadowToast.getTextOfLatestToast()), 3000);
            // Every path gets the same body; only the device name reply is checked.
            Harness.saveSettings(activity, "127.0.0.1:" + chunked.getAddress().getPort(), "admin", "secret");

            // The name appears only if the app reads the chunked body to its end.
            assertTrue(Harness.waitFor(() -> text(activity, R.id.tvDevName).equals("B535-232"), 10000));
        } finally {
            // stop(0) closes at once; the finally releases the port even if an assertion fails.
            chunked.stop(0);
        }
    }
}
